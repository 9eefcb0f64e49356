/*
 * Builds a settings screen with five sliders bound to QuitPeekingClient.CONFIG and a done button,
 * stacked in a centered column. Each slider converts between its normalized knob position and the
 * real range of its setting. It pushes every change straight into CONFIG through a callback and
 * rebuilds its label through a formatter. Closing the screen saves CONFIG and shows the screen
 * that opened it again.
 */
package com.rentatec.quitpeeking.client;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ScreenPanelConfigScreen extends Screen {

    private final Screen parent;

    public ScreenPanelConfigScreen(Screen parent) {
        super(Component.literal("Quit Peeking"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The column starts 83 pixels above the vertical center. Five 25-pixel rows, then the
        // 20-pixel button placed 5 pixels lower, end it 67 pixels below the center.
        int centerX = this.width / 2;
        int y = this.height / 2 - 83;
        // The width is capped at 360 but keeps a 20-pixel margin on each side in narrow windows; a
        // 300-wide window gives 260.
        int width = Math.min(360, this.width - 40);
        int x = centerX - width / 2;
        final int rowHeight = 25;

        // Uses the four-argument constructor, so this slider spans the default 0.25..2.0 range.
        addRenderableWidget(new SettingSlider(x, y, width, 20, "Escala normal",
            QuitPeekingClient.CONFIG.normalScale(),
            value -> QuitPeekingClient.CONFIG.setNormalScale(value),
            value -> scaleLabel(value)));

        addRenderableWidget(new SettingSlider(x, y + rowHeight, width, 20, "Escala Spatial 2D",
            QuitPeekingClient.CONFIG.spatial2dScale(),
            value -> QuitPeekingClient.CONFIG.setSpatial2dScale(value),
            value -> scaleLabel(value),
            0.15,
            1.0));

        addRenderableWidget(new SettingSlider(x, y + rowHeight * 2, width, 20, "Escala Spatial 3D",
            QuitPeekingClient.CONFIG.spatial3dScale(),
            value -> QuitPeekingClient.CONFIG.setSpatial3dScale(value),
            value -> scaleLabel(value),
            0.15,
            1.0));

        // Integer settings live as doubles on the slider and are rounded back before the setter
        // runs. For example, opacity 75 places the knob at (75 - 30) / 70 ≈ 0.643.
        addRenderableWidget(new SettingSlider(x, y + rowHeight * 3, width, 20, "Opacidad",
            QuitPeekingClient.CONFIG.opacity(),
            value -> QuitPeekingClient.CONFIG.setOpacity((int) Math.round(value)),
            value -> Math.round(value) + "%",
            30.0,
            100.0));

        addRenderableWidget(new SettingSlider(x, y + rowHeight * 4, width, 20, "Redondeo de esquinas",
            QuitPeekingClient.CONFIG.cornerRadius(),
            value -> QuitPeekingClient.CONFIG.setCornerRadius((int) Math.round(value)),
            value -> Math.round(value) + " px",
            0.0,
            40.0));

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(centerX - 100, y + rowHeight * 5 + 5, 200, 20).build());
    }

    private static String scaleLabel(double value) {
        return String.format(Locale.ROOT, "%.2fx", value);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Drawn 20 pixels above the first slider row, after super has extracted the widgets.
        graphics.centeredText(this.font, this.title, this.width / 2, this.height / 2 - 103, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // Slider changes already reached CONFIG as they were made. This is the only point where
        // they are written to disk, and it runs even when minecraft is null.
        QuitPeekingClient.CONFIG.save();
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(parent);
        }
    }

    /**
     * Keeps its real range in min and max. updateMessage and applyValue each recompute the actual
     * value from the inherited normalized value.
     */
    private static final class SettingSlider extends AbstractSliderButton {

        private final String label;
        private final DoubleConsumer onChange;
        private final DoubleFunction<String> formatter;
        private final double min;
        private final double max;

        private SettingSlider(int x, int y, int width, int height, String label, double current,
                              DoubleConsumer onChange, DoubleFunction<String> formatter) {
            this(x, y, width, height, label, current, onChange, formatter, 0.25, 2.0);
        }

        // The slider's own value is normalized to 0..1 and mapped onto min..max
        private SettingSlider(int x, int y, int width, int height, String label, double current,
                              DoubleConsumer onChange, DoubleFunction<String> formatter,
                              double min, double max) {
            super(x, y, width, height, Component.empty(), (current - min) / (max - min));
            this.label = label;
            this.onChange = onChange;
            this.formatter = formatter;
            this.min = min;
            this.max = max;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // For the 0.15..1.0 range a value of 0.4 gives 0.15 + 0.4 * 0.85 = 0.49, shown as
            // "0.49x".
            double actualValue = min + value * (max - min);
            setMessage(Component.literal(label + ": " + formatter.apply(actualValue)));
        }

        @Override
        protected void applyValue() {
            double actualValue = min + value * (max - min);
            // Passes the value on unrounded; the callbacks of the integer settings do their own
            // rounding.
            onChange.accept(actualValue);
        }
    }
}
