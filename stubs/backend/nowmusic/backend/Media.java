package nowmusic.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Media the backend replacement makes itself: the audio every stream and download URL serves (a
 * five-second MPEG-1 Layer III file of silent frames, which MP3 extractors and MediaPlayer open)
 * and the small PNG every image URL answers (a colour taken from the path, two-tone).
 */
final class Media {

    private static byte[] mp3;
    private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();

    private Media() {
    }

    /** The songs' audio: 192 frames, 5.0 s. */
    static synchronized byte[] mp3() {
        if (mp3 == null) {
            mp3 = mp3(192);
        }
        return mp3;
    }

    /**
     * Frames of MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono: each frame is the 4-byte header
     * and 100 zero bytes (zero side information: no Huffman data, so every granule decodes to
     * silence). Each frame holds 1152 samples: 192 frames = 5.0 s, 19,968 bytes.
     */
    static byte[] mp3(int frames) {
        int frameLength = 144 * 32000 / 44100; // 104 bytes, no padding
        byte[] out = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int o = f * frameLength;
            out[o] = (byte) 0xFF;     // sync
            out[o + 1] = (byte) 0xFB; // sync, MPEG-1, Layer III, no CRC
            out[o + 2] = (byte) 0x10; // 32 kbit/s, 44.1 kHz, no padding
            out[o + 3] = (byte) 0xC4; // mono, original
        }
        return out;
    }

    /** A square PNG of the given size (clamped to 16..1000) in a colour derived from the key. */
    static byte[] png(String key, int size) {
        int side = Math.max(16, Math.min(1000, size));
        return PNGS.computeIfAbsent(key + "@" + side, k -> {
            float hue = (key.hashCode() & 0xFFFF) / 65535f;
            BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
            g.fillRect(0, 0, side, side);
            g.setColor(Color.getHSBColor(hue, 0.65f, 0.55f));
            g.fillRect(0, side * 2 / 3, side, side - side * 2 / 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
