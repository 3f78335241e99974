/*
 * Stand-in for the native MP3 decoder library (namibox.jni.NativeLib), decoding in pure Java with
 * JLayer. init opens a file at a byte offset into its audio frames; getAudioBuf hands out the
 * decoded 16-bit PCM (interleaved when stereo), keeping leftovers between calls and padding with
 * zeros after the end; getTime is the time handed out since init, zero padding included, so a
 * player always reaches a track's end.
 *
 * AudioHelper halves the reported sample rate and plays 16-bit stereo, so it consumes (reported
 * rate) shorts per second. getAudioSamplerate therefore reports rate x channels, which is the
 * number of shorts the file yields per second (22050 for a 22050 Hz mono file).
 */
package namibox.jni;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class NativeLib {

    // Shorts per second assumed when the file gave no frame: AudioHelper then plays 11025 Hz
    // stereo.
    private static final int FALLBACK_SHORTS_PER_SECOND = 22050;

    private Bitstream bitstream;
    private Decoder decoder;
    private Header nextHeader;
    private int sampleRate;
    private int channels;
    private long bitrate;
    private short[] pcm = new short[0];
    private int pcmPos;
    private int pcmLen;
    private long shortsOut;

    /**
     * Opens path and skips whole frames until byteOffset bytes of frames are passed (a frame is
     * never cut). The format comes from the first frame of the file. Returns -1 when the file
     * can't be opened, else 0.
     */
    public synchronized int init(String path, long byteOffset) {
        close();
        sampleRate = 0;
        channels = 0;
        bitrate = 0;
        pcmPos = 0;
        pcmLen = 0;
        shortsOut = 0;
        try {
            bitstream = new Bitstream(new FileInputStream(path));
        } catch (IOException e) {
            return -1;
        }
        decoder = new Decoder();
        try {
            long skipped = 0;
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                if (sampleRate == 0) {
                    sampleRate = header.frequency();
                    channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
                    bitrate = header.bitrate();
                }
                if (skipped >= byteOffset) {
                    nextHeader = header;
                    break;
                }
                skipped += header.framesize + 4;
                bitstream.closeFrame();
            }
        } catch (Exception e) {
            nextHeader = null;
        }
        if (nextHeader == null) {
            close();
        }
        return 0;
    }

    /** Shorts per second of decoded PCM: sample rate x channels (see the note at the top). */
    public synchronized int getAudioSamplerate() {
        return sampleRate * channels;
    }

    /** Bits per second, from the first frame header. */
    public synchronized long getAudioBitrate() {
        return bitrate;
    }

    /** Fills buf[0, size) with the next decoded PCM, zeros once the file has ended. */
    public synchronized void getAudioBuf(short[] buf, int size) {
        int filled = 0;
        while (filled < size) {
            if (pcmPos == pcmLen && !decodeFrame()) {
                Arrays.fill(buf, filled, size, (short) 0);
                break;
            }
            int count = Math.min(size - filled, pcmLen - pcmPos);
            System.arraycopy(pcm, pcmPos, buf, filled, count);
            filled += count;
            pcmPos += count;
        }
        shortsOut += size;
    }

    /** Milliseconds of audio handed out by getAudioBuf since init. */
    public synchronized int getTime() {
        int perSecond = sampleRate * channels;
        if (perSecond <= 0) {
            perSecond = FALLBACK_SHORTS_PER_SECOND;
        }
        return (int) (shortsOut * 1000 / perSecond);
    }

    /** Decodes the next frame into pcm; false at the end of the file. */
    private boolean decodeFrame() {
        if (bitstream == null) {
            return false;
        }
        Header header = nextHeader;
        nextHeader = null;
        try {
            if (header == null) {
                header = bitstream.readFrame();
            }
        } catch (Exception e) {
            header = null;
        }
        if (header == null) {
            close();
            return false;
        }
        pcmLen = 0;
        try {
            SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            pcmLen = output.getBufferLength();
            if (pcm.length < pcmLen) {
                pcm = new short[pcmLen];
            }
            System.arraycopy(output.getBuffer(), 0, pcm, 0, pcmLen);
        } catch (Exception e) {
            pcmLen = 0;
        }
        bitstream.closeFrame();
        if (pcmLen == 0) {
            // A frame that gave no samples (its bit reservoir lies before a seek, or it is
            // damaged) becomes silence of its length, so the time stays right.
            pcmLen = Math.round(header.ms_per_frame() * header.frequency() / 1000f) * channels;
            if (pcm.length < pcmLen) {
                pcm = new short[pcmLen];
            }
            Arrays.fill(pcm, 0, pcmLen, (short) 0);
        }
        pcmPos = 0;
        return true;
    }

    private void close() {
        if (bitstream != null) {
            try {
                bitstream.close();
            } catch (Exception e) {
                // already closed
            }
        }
        bitstream = null;
        nextHeader = null;
    }
}
