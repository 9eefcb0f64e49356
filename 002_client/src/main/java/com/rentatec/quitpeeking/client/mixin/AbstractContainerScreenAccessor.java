/*
 * Exposes the position and size fields of AbstractContainerScreen through Mixin-generated getters.
 * Code can cast a container screen to this interface to read where its image sits and how large it
 * is.
 */
package com.rentatec.quitpeeking.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {

    @Accessor("leftPos")
    int qp$getLeftPos();

    @Accessor("topPos")
    int qp$getTopPos();

    @Accessor("imageWidth")
    int qp$getImageWidth();

    @Accessor("imageHeight")
    int qp$getImageHeight();
}
