package pl.obrerix.budzik;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host part, not the app's: Robolectric's AudioTrack takes bytes only. Like Android's native side,
 * this takes 16-bit samples too, handing them on as bytes to Robolectric's audio data listeners.
 */
@Implements(AudioTrack.class)
public class PcmAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * Short.BYTES).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(data, offset, size);
        return native_write_byte(bytes.array(), 0, size * Short.BYTES, format, blocking) / Short.BYTES;
    }
}
