// Stands in for Minecraft's net.minecraft.client.sounds.JOrbisAudioStream.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements Closeable {
    private final InputStream input;
    private final AudioFormat format;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        this.format = readFormat(input.readAllBytes());
    }

    private static AudioFormat readFormat(byte[] bytes) {
        int channels = 1;
        float rate = 44100f;
        for (int i = 0; i + 16 <= bytes.length; i++) {
            if (bytes[i] == 1 && bytes[i + 1] == 'v' && bytes[i + 2] == 'o' && bytes[i + 3] == 'r'
                    && bytes[i + 4] == 'b' && bytes[i + 5] == 'i' && bytes[i + 6] == 's') {
                ByteBuffer header = ByteBuffer.wrap(bytes, i + 11, 5).order(ByteOrder.LITTLE_ENDIAN);
                channels = Math.max(1, header.get() & 0xFF);
                rate = header.getInt();
                break;
            }
        }
        return new AudioFormat(rate, 16, channels, true, false);
    }

    public AudioFormat getFormat() {
        return format;
    }

    public ByteBuffer readAll() throws IOException {
        return ByteBuffer.allocateDirect(0);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
