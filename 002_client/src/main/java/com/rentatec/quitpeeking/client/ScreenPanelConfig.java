/*
 * Holds the client panel settings (opacity, corner radius and three scale factors), reads them
 * from a properties file in the Fabric config directory and writes them back. Every value passes
 * through the same clamp ranges whether it comes from the file or from a setter, so an
 * out-of-range or unreadable stored entry never reaches the getters. Callers get an instance only
 * through load(), change it with the setters and persist it with save().
 */
package com.rentatec.quitpeeking.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class ScreenPanelConfig {

    /**
     * The path is resolved once, when the class is initialized, through the Fabric loader
     * instance.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("quit-peeking-client.properties");
    /**
     * These initial values are the defaults used when no file exists, and they match the fallbacks
     * that load() passes to the parse helpers.
     */
    private int opacity = 75;
    private int cornerRadius = 12;
    private double normalScale = 1.0;
    private double spatial2dScale = 0.65;
    private double spatial3dScale = 0.65;

    private ScreenPanelConfig() {
    }

    /**
     * A missing file yields the defaults. An IOException can only come from opening or loading the
     * reader, before any field is assigned, so a failed read is just logged and also returns the
     * defaults.
     */
    public static ScreenPanelConfig load() {
        ScreenPanelConfig config = new ScreenPanelConfig();
        if (Files.exists(FILE)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(FILE)) {
                properties.load(reader);
                // A missing key reaches the parser as null and fails, so it takes the fallback.
                // For example, opacity=150 parses as 150 and is clamped to 100.
                config.opacity = clamp(parse(properties.getProperty("opacity"), 75), 30, 100);
                config.cornerRadius = clamp(parse(properties.getProperty("cornerRadius"), 12), 0, 40);
                config.normalScale = clampScale(parseDecimal(properties.getProperty("normalScale"), 1.0), 0.25, 2.0);
                config.spatial2dScale = clampScale(parseDecimal(properties.getProperty("spatial2dScale"), 0.65), 0.15, 1.0);
                config.spatial3dScale = clampScale(parseDecimal(properties.getProperty("spatial3dScale"), 0.65), 0.15, 1.0);
            } catch (IOException exception) {
                QuitPeekingClient.LOGGER.warn("No se pudo cargar la configuración de Quit Peeking", exception);
            }
        }
        return config;
    }

    public int opacity() {
        return opacity;
    }

    /**
     * Converts the 30..100 percentage to a 0..255 channel value: 75 gives 75 * 2.55 = 191.25,
     * which rounds to 191, and 100 gives 255.
     */
    public int alpha() {
        return Math.round(opacity * 255F / 100F);
    }

    public int cornerRadius() {
        return cornerRadius;
    }

    public double normalScale() {
        return normalScale;
    }

    public double spatial2dScale() {
        return spatial2dScale;
    }

    public double spatial3dScale() {
        return spatial3dScale;
    }

    public void setOpacity(int value) {
        opacity = clamp(value, 30, 100);
    }

    public void setCornerRadius(int value) {
        cornerRadius = clamp(value, 0, 40);
    }

    public void setNormalScale(double value) {
        normalScale = clampScale(value, 0.25, 2.0);
    }

    public void setSpatial2dScale(double value) {
        spatial2dScale = clampScale(value, 0.15, 1.0);
    }

    public void setSpatial3dScale(double value) {
        spatial3dScale = clampScale(value, 0.15, 1.0);
    }

    public void save() {
        writeConfig();
    }

    /**
     * Replaces the whole file with all five fields. The parent directories are created first so
     * that a fresh config folder also works. Failures are logged rather than thrown, so save()
     * never reports an error to its caller.
     */
    private void writeConfig() {
        Properties properties = new Properties();
            properties.setProperty("opacity", Integer.toString(this.opacity));
            properties.setProperty("cornerRadius", Integer.toString(this.cornerRadius));
            properties.setProperty("normalScale", Double.toString(this.normalScale));
            properties.setProperty("spatial2dScale", Double.toString(this.spatial2dScale));
            properties.setProperty("spatial3dScale", Double.toString(this.spatial3dScale));

        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                properties.store(writer, "Quit Peeking client settings");
            }
        } catch (IOException exception) {
            QuitPeekingClient.LOGGER.warn("No se pudo guardar la configuración de Quit Peeking", exception);
        }
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

        /**
         * For an absent key Double.parseDouble throws NullPointerException rather than
         * NumberFormatException, and catching RuntimeException covers both.
         */
        private static double parseDecimal(String value, double fallback) {
            try {
                return Double.parseDouble(value);
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }

    /**
     * The bounds are inclusive: clamp(45, 0, 40) returns 40 and clamp(-3, 0, 40) returns 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // NaN and infinite values fall back to the lower bound
    private static double clampScale(double value, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
