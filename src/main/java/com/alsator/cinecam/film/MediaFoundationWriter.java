/*
 * Encodes NV12 video frames, and optionally 16-bit stereo PCM sound, into an MP4 file by driving
 * the Media Foundation sink writer over JNA, calling each COM method through its raw vtable slot.
 * The constructor joins COM, starts Media Foundation, opens the writer with a fragmented container
 * first, declares a compressed output type and an uncompressed input type for each stream, begins
 * writing and reads back the chosen encoder; any failure on the way unwinds through shutdown().
 * Each frame is copied into a fresh media buffer, wrapped in a sample stamped from the running
 * frame count, and handed to the writer, and the newest buffer is kept so repeat() can send it
 * again. close() finalizes the file and then releases everything in reverse order of acquisition.
 * Instance state is not synchronised.
 */
package com.alsator.cinecam.film;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * H.264 through Media Foundation, plus AAC when there is sound to write: open a sink writer, offer it uncompressed
 * NV12, and let it pick an encoder, in hardware when it can. All of it is a handful of <i>mfplat.dll</i> and
 * <i>mfreadwrite.dll</i> calls made through JNA.
 * <p>
 * The writer is opened for a fragmented MP4 first; only when that is refused is a plain MP4 attempted. Whether the
 * output came out fragmented is on display through {@link #fragmented()}.
 */
public final class MediaFoundationWriter implements AutoCloseable {

    /// A COM object opens with a vtable pointer; these are slot indices into it, counted from the `IUnknown` slots.
    private static final int QUERY_INTERFACE = 0;
    /**
     * Only Release is used from IUnknown; AddRef (slot 1) is never called, because every reference
     * held here comes from a creating call or an out-parameter that already carries one.
     */
    private static final int RELEASE = 2;

    /// `IMFAttributes`
    private static final int GET_ALLOCATED_STRING = 13;
    private static final int SET_UINT32 = 21;
    private static final int SET_UINT64 = 22;
    private static final int SET_GUID = 24;

    /// `IMFSample`
    private static final int SET_SAMPLE_TIME = 36;
    private static final int SET_SAMPLE_DURATION = 38;
    private static final int ADD_BUFFER = 42;

    /// `IMFMediaBuffer`
    private static final int LOCK = 3;
    private static final int UNLOCK = 4;
    private static final int SET_CURRENT_LENGTH = 6;

    /// `IMFSinkWriter`
    private static final int ADD_STREAM = 3;
    private static final int SET_INPUT_MEDIA_TYPE = 4;
    private static final int BEGIN_WRITING = 5;
    private static final int WRITE_SAMPLE = 6;
    private static final int FINALIZE = 11;
    private static final int GET_TRANSFORM_FOR_STREAM = 14;

    /// `IMFTransform`
    private static final int GET_ATTRIBUTES = 8;

    /**
     * Passed to MFStartup unchanged.
     */
    private static final int MF_VERSION = 0x20070;
    /**
     * Lite startup leaves network sockets uninitialised; the writer here only ever targets a local
     * file path.
     */
    private static final int MFSTARTUP_LITE = 1;
    private static final int COINIT_MULTITHREADED = 0x0;
    /**
     * Returned by CoInitializeEx when the thread already sits in a different apartment; COM is
     * usable then, but no reference of our own was taken.
     */
    private static final int RPC_E_CHANGED_MODE = 0x80010106;

    /**
     * Media Foundation GUIDs kept as text; guid() turns each into its 16-byte in-memory form every
     * time it is passed to a call.
     */
    private static final String MF_MT_MAJOR_TYPE = "48eba18e-f8c9-4687-bf11-0a74c9f96a8f";
    private static final String MF_MT_SUBTYPE = "f7e34c9a-42e8-4714-b74b-cb29d72c35e5";
    private static final String MF_MT_FRAME_SIZE = "1652c33d-d6b2-4012-b834-72030849a37d";
    private static final String MF_MT_FRAME_RATE = "c459a2e8-3d2c-4e44-b132-fee5156c7bb0";
    private static final String MF_MT_PIXEL_ASPECT_RATIO = "c6376a1e-8d0a-4027-be45-6d9a0ad39bb6";
    private static final String MF_MT_INTERLACE_MODE = "e2724bb8-e676-4806-b4b2-a8d6efb44ccd";
    private static final String MF_MT_AVG_BITRATE = "20332624-fb0d-4d9e-bd0d-cbf6786c102e";
    private static final String MF_MT_DEFAULT_STRIDE = "644b4e48-1e02-4516-b0eb-c01ca9d49ac6";
    private static final String MF_MT_MPEG2_PROFILE = "ad76a80b-2d5c-4e0b-b375-64e520137036";

    /// The colour the frames are shot in, so a player shows them as they were rather than guessing: BT.709 with
    /// limited range.
    private static final String MF_MT_YUV_MATRIX = "3e23d450-2c75-4d25-a00e-b91670d12327";
    private static final String MF_MT_VIDEO_NOMINAL_RANGE = "c21b8ee5-b956-4071-8daf-325edf5cab11";
    private static final String MF_MT_VIDEO_PRIMARIES = "dbfbe4d7-0740-4ee0-8192-850ab0e21935";
    private static final String MF_MT_TRANSFER_FUNCTION = "5fb0fce9-be5c-4935-a811-ec838f8eed93";
    private static final String MF_MEDIA_TYPE_VIDEO = "73646976-0000-0010-8000-00aa00389b71";
    private static final String MF_VIDEO_FORMAT_H264 = "34363248-0000-0010-8000-00aa00389b71";
    /// NV12, 4:2:0: a full-resolution luma plane followed by one half-resolution plane of interleaved U and V.
    private static final String MF_VIDEO_FORMAT_NV12 = "3231564e-0000-0010-8000-00aa00389b71";
    private static final String MF_READWRITE_ENABLE_HARDWARE_TRANSFORMS = "a634a91c-822b-41b9-a494-4de4643612b0";
    private static final String MF_TRANSCODE_CONTAINERTYPE = "150ff23f-4abc-478b-ac4f-e1916fba1cca";
    private static final String MF_CONTAINER_FMPEG4 = "9ba876f1-419f-4b77-a1e0-35959d9d4004";
    private static final String MF_CONTAINER_MPEG4 = "dc6cd05d-b9d0-40ef-bd35-fa622c1ab28a";
    private static final String IID_IMF_SINK_WRITER_EX = "588d72ab-5bc1-496a-8714-b70617141b25";
    private static final String MFT_CATEGORY_VIDEO_ENCODER = "f79eac7d-e545-4387-bdee-d647d7bde42a";
    private static final String MFT_FRIENDLY_NAME = "314ffbae-5b41-4c95-9c19-4e7d586face3";
    private static final String MFT_ENUM_HARDWARE_URL = "2fb866ac-b078-4942-ab6c-003d05cda674";
    private static final String MF_MEDIA_TYPE_AUDIO = "73647561-0000-0010-8000-00aa00389b71";
    /// AAC out, and uncompressed PCM in.
    private static final String MF_AUDIO_FORMAT_AAC = "00001610-0000-0010-8000-00aa00389b71";
    private static final String MF_AUDIO_FORMAT_PCM = "00000001-0000-0010-8000-00aa00389b71";
    private static final String MF_MT_AUDIO_NUM_CHANNELS = "37e48bf5-645e-4c5b-89de-ada9e29b696a";
    private static final String MF_MT_AUDIO_SAMPLES_PER_SECOND = "5faeeae7-0290-4c31-9e8a-c534f68d9dba";
    private static final String MF_MT_AUDIO_AVG_BYTES_PER_SECOND = "1aab75c8-cfef-451c-ab95-ac034b8e1731";
    private static final String MF_MT_AUDIO_BLOCK_ALIGNMENT = "322de230-9eeb-43bd-ab7a-ff412251541d";
    private static final String MF_MT_AUDIO_BITS_PER_SAMPLE = "f2deb57f-40fa-4764-aa33-ed4f2d1ff669";

    /// Stereo.
    public static final int AUDIO_CHANNELS = 2;
    /// The AAC bit rate asked for: 24,000 bytes a second, 192 kbit.
    private static final int AAC_BYTES_PER_SECOND = 24_000;

    /// Deliberately the un-interlaced value rather than 0, which is `UNKNOWN` and lets a decoder guess.
    private static final int PROGRESSIVE = 2;

    /// `eAVEncH264VProfile_High`.
    private static final int H264_PROFILE_HIGH = 100;

    /// `MFVideoTransferMatrix_BT709`.
    private static final int MATRIX_BT709 = 1;
    /// `MFNominalRange_16_235`, limited range.
    private static final int RANGE_16_235 = 2;
    /**
     * `MFVideoPrimaries_BT709`.
     */
    private static final int PRIMARIES_BT709 = 2;
    /// `MFVideoTransFunc_709`.
    private static final int TRANSFER_709 = 5;

    /**
     * Null until the first probe; afterwards holds the cached result, written once by whichever
     * caller probes first.
     */
    private static volatile @Nullable Boolean available;

    /**
     * Whether Media Foundation exists on this machine, found by attempting to load the DLLs, cached so the attempt is
     * paid for once.
     */
    public static boolean available() {
        // Read into a local once so the volatile field is not read twice between the check and the
        // return.
        @Nullable Boolean ok = available;
        if (ok == null) {
            boolean loaded = false;
            try {
                // Only 64-bit Windows is probed; everywhere else the answer is false without any
                // load being attempted.
                if (Platform.isWindows() && Platform.is64Bit()) {
                    Native.load("mfplat", MfPlat.class);
                    Native.load("mfreadwrite", MfReadWrite.class);
                    loaded = true;
                }
            } catch (UnsatisfiedLinkError | RuntimeException e) {
                // A missing DLL surfaces as UnsatisfiedLinkError, and JNA can also throw unchecked
                // exceptions while binding; either way the answer is simply false.
                loaded = false;
            }

            available = ok = loaded;
        }

        return ok;
    }

    /**
     * Bound once in the constructor and used for every buffer, sample and attribute store this
     * writer creates.
     */
    private final MfPlat mf;
    private final Ole32 ole;

    private final int width;
    private final int height;
    private final int fps;
    /**
     * True only when CoInitializeEx took a reference that shutdown() must give back with
     * CoUninitialize.
     */
    private boolean comJoined;

    /**
     * Guards MFShutdown so it is only ever called after a successful MFStartup.
     */
    private boolean started;

    /**
     * The IMFSinkWriter; null before the constructor opens it and after shutdown(), which
     * frameBytes() uses to reject writes on a closed writer.
     */
    private @Nullable Pointer writer;
    /**
     * Index the writer assigned to the video stream in AddStream; every video WriteSample and the
     * encoder lookup use it.
     */
    private int stream;
    /// Friendly name of the encoder in use, when it could be read back.
    private @Nullable String encoder;
    private boolean hardware;
    private boolean fragmented;

    /**
     * Video frames accepted by WriteSample; it also drives the timestamps, since frame n is
     * stamped at time(n).
     */
    private long written;
    /// The last buffer submitted, kept so {@link #repeat()} can send it again.
    private @Nullable Pointer last;

    /**
     * Stays -1 when no sound stream was added; hasAudio() and writeAudio() test it.
     */
    private int audioStream = -1;
    /**
     * Sample rate the sound stream was declared with, the divisor for its timestamps.
     */
    private int audioRate;
    /// PCM sample frames accepted so far.
    private long audioWritten;

    /**
     * The plain form, for a film without sound.
     */
    public MediaFoundationWriter(Path path, int width, int height, int fps, int bitrate) throws IOException {
        // A sample rate of 0 leaves the sound stream out.
        this(path, width, height, fps, bitrate, 0);
    }

    /**
     * Any audioSampleRate above zero adds a sound stream at that rate; zero or less writes video
     * only.
     */
    public MediaFoundationWriter(Path path, int width, int height, int fps, int bitrate, int audioSampleRate) throws IOException {
        // Re-checked here because the loads below would otherwise fail with an unchecked link
        // error instead of an IOException.
        if (!available()) {
            throw new IOException("Media Foundation is not available on this system");
        }

        /// Even dimensions are what the format needs: the chroma plane is half the size in each direction.
        if (width <= 0 || height <= 0 || (width & 1) != 0 || (height & 1) != 0) {
            throw new IOException("an NV12 frame needs even sides, not " + width + "x" + height);
        }

        this.width = width;
        this.height = height;
        this.fps = fps;
        this.mf = Native.load("mfplat", MfPlat.class);
        this.ole = Native.load("ole32", Ole32.class);
        final MfReadWrite readWrite = Native.load("mfreadwrite", MfReadWrite.class);

        /// S_OK and S_FALSE both mean there is now a reference, and both are matched by a `CoUninitialize`.
        int hr = ole.CoInitializeEx(Pointer.NULL, COINIT_MULTITHREADED);
        // RPC_E_CHANGED_MODE is let through: the thread already belongs to another apartment and
        // COM still works, so only other failures stop construction.
        if (hr < 0 && hr != RPC_E_CHANGED_MODE) {
            throw new IOException("CoInitializeEx failed: " + hex(hr));
        }

        // A negative hr here can only be RPC_E_CHANGED_MODE, which gave no reference, so nothing
        // is owed to CoUninitialize.
        this.comJoined = hr >= 0;

        // Stays false until the writer has begun writing, so any exception from a step below runs
        // shutdown() and frees what was acquired so far.
        boolean done = false;
        try {
            check(mf.MFStartup(MF_VERSION, MFSTARTUP_LITE), "MFStartup");
            // Set only after MFStartup succeeded, so an early failure never calls MFShutdown
            // unbalanced.
            started = true;

            /// Fragmented MP4 first, plain MP4 only if the sink refuses it.
            writer = openWriter(readWrite, path, true);
            // openWriter returns null rather than throwing when the container is refused, which is
            // what lets the plain MP4 attempt follow.
            if (writer == null) {
                writer = openWriter(readWrite, path, false);
            }

            if (writer == null) {
                throw new IOException("MFCreateSinkWriterFromURL refused " + path);
            }

            /// The stream is declared twice: the output type says what goes into the file, the input type says what
            /// gets handed over.
            Pointer out = mediaType();
            try {
                setGuid(out, MF_MT_MAJOR_TYPE, MF_MEDIA_TYPE_VIDEO);
                setGuid(out, MF_MT_SUBTYPE, MF_VIDEO_FORMAT_H264);
                setUint32(out, MF_MT_AVG_BITRATE, bitrate);
                setUint32(out, MF_MT_INTERLACE_MODE, PROGRESSIVE);
                // Width goes in the high 32 bits and height in the low 32: 1920x1080 becomes 1920
                // << 32 | 1080. Height was checked positive, so widening it to long cannot
                // sign-extend into the width half.
                setUint64(out, MF_MT_FRAME_SIZE, (long) width << 32 | height);
                // Frame rate as a ratio fps/1, so 30 becomes 30 << 32 | 1.
                setUint64(out, MF_MT_FRAME_RATE, (long) fps << 32 | 1);
                // A 1:1 pixel aspect ratio: square pixels.
                setUint64(out, MF_MT_PIXEL_ASPECT_RATIO, 1L << 32 | 1);
                setUint32(out, MF_MT_MPEG2_PROFILE, H264_PROFILE_HIGH);
                colour(out);

                IntByReference index = new IntByReference();
                check(com(writer, ADD_STREAM, out, index), "AddStream");
                stream = index.getValue();
            } finally {
                // The writer holds what it needs from the type once AddStream returns, so our
                // reference can go in both the success and the failure path.
                release(out);
            }

            Pointer in = mediaType();
            try {
                setGuid(in, MF_MT_MAJOR_TYPE, MF_MEDIA_TYPE_VIDEO);
                setGuid(in, MF_MT_SUBTYPE, MF_VIDEO_FORMAT_NV12);
                setUint32(in, MF_MT_INTERLACE_MODE, PROGRESSIVE);
                setUint64(in, MF_MT_FRAME_SIZE, (long) width << 32 | height);
                setUint64(in, MF_MT_FRAME_RATE, (long) fps << 32 | 1);
                setUint64(in, MF_MT_PIXEL_ASPECT_RATIO, 1L << 32 | 1);
                // The luma rows are packed with no padding, so the stride in bytes equals the
                // width.
                setUint32(in, MF_MT_DEFAULT_STRIDE, width);
                colour(in);

                // The trailing null is the optional encoding-parameters argument, left unset.
                check(com(writer, SET_INPUT_MEDIA_TYPE, stream, in, Pointer.NULL), "SetInputMediaType");
            } finally {
                release(in);
            }

            /// The sound stream has to be added before BeginWriting.
            if (audioSampleRate > 0) {
                addAudio(audioSampleRate);
            }

            // Must follow every AddStream and SetInputMediaType; no stream can be added once
            // writing has begun.
            check(com(writer, BEGIN_WRITING), "BeginWriting");

            /// Read back which encoder was chosen, once the pipeline is built.
            readEncoder();
            // Marked only after BeginWriting succeeded; readEncoder() never throws, so it cannot
            // leave a half-built writer behind.
            done = true;
        } finally {
            if (!done) {
                shutdown();
            }
        }
    }

    // <editor-fold desc="audio">

    /**
     * Offers the sink AAC and the 16-bit stereo PCM it is fed. Same two halves as video: the output type says what the
     * encoder makes, and the input type what the writer will be given.
     */
    private void addAudio(int sampleRate) throws IOException {
        // The AAC output type takes an average bytes-per-second rate, whereas the PCM input below
        // takes block alignment and a byte rate worked out from the sample format.
        Pointer out = mediaType();
        try {
            setGuid(out, MF_MT_MAJOR_TYPE, MF_MEDIA_TYPE_AUDIO);
            setGuid(out, MF_MT_SUBTYPE, MF_AUDIO_FORMAT_AAC);
            setUint32(out, MF_MT_AUDIO_BITS_PER_SAMPLE, 16);
            setUint32(out, MF_MT_AUDIO_SAMPLES_PER_SECOND, sampleRate);
            setUint32(out, MF_MT_AUDIO_NUM_CHANNELS, AUDIO_CHANNELS);
            setUint32(out, MF_MT_AUDIO_AVG_BYTES_PER_SECOND, AAC_BYTES_PER_SECOND);

            IntByReference index = new IntByReference();
            check(com(writer, ADD_STREAM, out, index), "AddStream (sound)");
            // Set as soon as the stream exists, so hasAudio() turns true even if the input type
            // below is then rejected; a rejection throws and the constructor shuts the writer down
            // anyway.
            audioStream = index.getValue();
        } finally {
            release(out);
        }

        Pointer in = mediaType();
        try {
            setGuid(in, MF_MT_MAJOR_TYPE, MF_MEDIA_TYPE_AUDIO);
            setGuid(in, MF_MT_SUBTYPE, MF_AUDIO_FORMAT_PCM);
            setUint32(in, MF_MT_AUDIO_BITS_PER_SAMPLE, 16);
            setUint32(in, MF_MT_AUDIO_SAMPLES_PER_SECOND, sampleRate);
            setUint32(in, MF_MT_AUDIO_NUM_CHANNELS, AUDIO_CHANNELS);
            // One sample frame is two channels of two bytes each: 4 bytes.
            setUint32(in, MF_MT_AUDIO_BLOCK_ALIGNMENT, 2 * AUDIO_CHANNELS);
            // At 48,000 Hz this is 48,000 × 4 = 192,000 bytes a second of PCM.
            setUint32(in, MF_MT_AUDIO_AVG_BYTES_PER_SECOND, sampleRate * 2 * AUDIO_CHANNELS);

            check(com(writer, SET_INPUT_MEDIA_TYPE, audioStream, in, Pointer.NULL), "SetInputMediaType (sound)");
        } finally {
            release(in);
        }

        // Stored last, so a writer whose sound setup failed never keeps a rate.
        audioRate = sampleRate;
    }

    public boolean hasAudio() {
        return audioStream >= 0;
    }

    public long audioFrames() {
        return audioWritten;
    }

    /**
     * Hands over {@code frames} sample frames starting at sample frame {@code frame}, interleaved left then right.
     */
    public void writeAudio(short[] samples, int frames, long frame) throws IOException {
        // A film without sound, or an empty block, is silently ignored rather than treated as an
        // error.
        if (audioStream < 0 || frames <= 0) {
            return;
        }

        // Four bytes a sample frame: 1,024 frames make 4,096 bytes.
        int bytes = frames * 2 * AUDIO_CHANNELS;
        // The array must hold frames × channels shorts; 1,024 frames need at least 2,048.
        if (samples.length < frames * AUDIO_CHANNELS) {
            throw new IOException("short sound buffer");
        }

        final PointerByReference bufferRef = new PointerByReference();
        check(mf.MFCreateMemoryBuffer(bytes, bufferRef), "MFCreateMemoryBuffer (sound)");
        Pointer buffer = bufferRef.getValue();
        try {
            PointerByReference data = new PointerByReference();
            // Lock hands back a pointer to the buffer's memory; the two nulls skip the maximum and
            // current length outputs.
            check(com(buffer, LOCK, data, Pointer.NULL, Pointer.NULL), "Lock (sound)");
            try {
                /// `write` copies the shorts out, so the caller may reuse them the moment this returns.
                data.getValue().write(0, samples, 0, frames * AUDIO_CHANNELS);
            } finally {
                // Unlock always runs, even if the copy throws, so the buffer is not left locked
                // when it is released below.
                com(buffer, UNLOCK);
            }

            // A new buffer reports zero bytes of data until its current length is set, however
            // much was written into it.
            check(com(buffer, SET_CURRENT_LENGTH, bytes), "SetCurrentLength (sound)");

            PointerByReference sampleRef = new PointerByReference();
            check(mf.MFCreateSample(sampleRef), "MFCreateSample (sound)");
            Pointer sample = sampleRef.getValue();
            try {
                check(com(sample, ADD_BUFFER, buffer), "AddBuffer (sound)");

                /// Timed by the caller's frame position rather than by the count written so far.
                long start = frame * 10_000_000L / audioRate;
                long end = (frame + frames) * 10_000_000L / audioRate;
                check(com(sample, SET_SAMPLE_TIME, start), "SetSampleTime (sound)");
                check(com(sample, SET_SAMPLE_DURATION, end - start), "SetSampleDuration (sound)");
                check(com(writer, WRITE_SAMPLE, audioStream, sample), "WriteSample (sound)");

                // Counted only after WriteSample succeeded, so audioFrames() never includes a
                // rejected block.
                audioWritten += frames;
            } finally {
                // The buffer is released after the sample in the outer finally; once added, the
                // sample holds its own reference to it.
                release(sample);
            }
        } finally {
            release(buffer);
        }
    }

    /**
     * Says what the frames are: BT.709, limited range.
     */
    private static void colour(Pointer type) throws IOException {
        setUint32(type, MF_MT_YUV_MATRIX, MATRIX_BT709);
        setUint32(type, MF_MT_VIDEO_NOMINAL_RANGE, RANGE_16_235);
        setUint32(type, MF_MT_VIDEO_PRIMARIES, PRIMARIES_BT709);
        setUint32(type, MF_MT_TRANSFER_FUNCTION, TRANSFER_709);
    }

    private @Nullable Pointer openWriter(MfReadWrite readWrite, Path path, boolean fragmented) throws IOException {
        // Room for two attributes: the hardware switch and the container type.
        Pointer attributes = attributes(2);
        try {
            setUint32(attributes, MF_READWRITE_ENABLE_HARDWARE_TRANSFORMS, 1);
            setGuid(attributes, MF_TRANSCODE_CONTAINERTYPE,
                fragmented ? MF_CONTAINER_FMPEG4 : MF_CONTAINER_MPEG4);

            PointerByReference writer = new PointerByReference();
            // A null byte stream makes the writer create the file from the path itself, which is
            // made absolute first.
            int hr = readWrite.MFCreateSinkWriterFromURL(new WString(path.toAbsolutePath().toString()),
                Pointer.NULL, attributes, writer);

            /// A refused open gives null, so the caller can try the other container.
            if (hr < 0) {
                return null;
            }

            // Recorded only for the attempt that succeeded, so fragmented() reports the container
            // actually in use.
            this.fragmented = fragmented;
            return writer.getValue();
        } finally {
            // The writer has read the attributes by the time the create call returns, whether it
            // succeeded or failed.
            release(attributes);
        }
    }

    /**
     * Finds out which encoder the sink writer built: it asks for {@code IMFSinkWriterEx}, walks the transforms of the
     * video stream, and reads the friendly name and hardware URL from the video encoder's attributes.
     */
    private void readEncoder() {
        PointerByReference ex = new PointerByReference();
        // A writer that does not offer the extended interface just leaves encoder null and
        // hardware false; none of this lookup may fail construction.
        int hr = com(writer, QUERY_INTERFACE, guid(IID_IMF_SINK_WRITER_EX), ex);
        if (hr < 0 || ex.getValue() == null) {
            return;
        }

        try {
            // Transforms in the stream are indexed from 0; the walk stops at the first index that
            // fails, most likely past the last transform, and never looks beyond eight.
            for (int sub = 0; sub < 8; sub++) {
                // GetTransformForStream writes the transform's category GUID into these 16 bytes,
                // which are then compared byte for byte.
                Memory category = new Memory(16);
                PointerByReference transform = new PointerByReference();
                hr = com(ex.getValue(), GET_TRANSFORM_FOR_STREAM, stream, sub, category, transform);
                if (hr < 0) {
                    return;
                }

                try {
                    if (!sameGuid(category, guid(MFT_CATEGORY_VIDEO_ENCODER))) {
                        // The finally below still releases a transform that is skipped here.
                        continue;
                    }

                    PointerByReference attributes = new PointerByReference();
                    if (com(transform.getValue(), GET_ATTRIBUTES, attributes) >= 0 && attributes.getValue() != null) {
                        try {
                            encoder = string(attributes.getValue(), MFT_FRIENDLY_NAME);
                            // Only the presence of the hardware URL attribute is used; a software
                            // encoder has none, so its lookup returns null.
                            hardware = string(attributes.getValue(), MFT_ENUM_HARDWARE_URL) != null;
                        } finally {
                            release(attributes.getValue());
                        }
                    }
                } finally {
                    release(transform.getValue());
                }
            }
        } finally {
            release(ex.getValue());
        }
    }

    /**
     * Returns the attribute's wide string, or null when the key is missing or the call fails.
     */
    private @Nullable String string(Pointer attributes, String key) {
        PointerByReference value = new PointerByReference();
        IntByReference length = new IntByReference();
        // GetAllocatedString allocates the copy with the COM task allocator, which is why it is
        // freed with CoTaskMemFree below instead of Release.
        int hr = com(attributes, GET_ALLOCATED_STRING, guid(key), value, length);
        if (hr < 0 || value.getValue() == null) {
            return null;
        }

        try {
            // The text is copied into a Java String before the native memory is freed in the
            // finally.
            return value.getValue().getWideString(0);
        } finally {
            ole.CoTaskMemFree(value.getValue());
        }
    }

    // </editor-fold>

    // <editor-fold desc="accessors">

    /**
     * The encoder that actually built the output, and whether it is hardware. Null when none could be read back, which
     * is not allowed to stop a recording.
     */
    public @Nullable String encoder() {
        return encoder;
    }

    public boolean hardware() {
        return hardware;
    }

    public boolean fragmented() {
        return fragmented;
    }

    public long frames() {
        return written;
    }

    // </editor-fold>

    // <editor-fold desc="writing">

    /**
     * One frame, from bytes already in NV12, copied into a fresh media buffer.
     */
    public void write(byte[] nv12) throws IOException {
        // Also throws once the writer is closed, because frameBytes() checks for that.
        int length = frameBytes();
        if (nv12.length < length) {
            throw new IOException("an NV12 frame of " + width + "x" + height + " is " + length + " bytes");
        }

        Pointer buffer = newBuffer();
        boolean done = false;
        try {
            PointerByReference data = new PointerByReference();
            check(com(buffer, LOCK, data, Pointer.NULL, Pointer.NULL), "Lock");
            try {
                // Only the first frameBytes() bytes are copied; any extra bytes in the array are
                // ignored.
                data.getValue().write(0, nv12, 0, length);
            } finally {
                com(buffer, UNLOCK);
            }

            submit(buffer);
            // On success the buffer now belongs to last, so it must not be released here; on
            // failure it was never kept and is released.
            done = true;
        } finally {
            if (!done) {
                release(buffer);
            }
        }
    }

    /**
     * One frame, copied from NV12 in a buffer; {@code release} is run once the copy is made, and also when anything
     * before that fails.
     */
    public void write(ByteBuffer nv12, Runnable release) throws IOException {
        Pointer buffer = null;
        boolean done = false;
        try {
            int length = frameBytes();
            // Capacity is checked rather than remaining, because the copy below always reads from
            // index 0 whatever the caller's position and limit are.
            if (nv12.capacity() < length) {
                throw new IOException("an NV12 frame of " + width + "x" + height + " is " + length + " bytes");
            }

            buffer = newBuffer();
            PointerByReference data = new PointerByReference();
            check(com(buffer, LOCK, data, Pointer.NULL, Pointer.NULL), "Lock");
            try {
                // The duplicate is cleared and limited so the copy spans bytes 0 to length without
                // moving the caller's own position or limit.
                data.getValue().getByteBuffer(0, length).put(nv12.duplicate().clear().limit(length));
            } finally {
                com(buffer, UNLOCK);
            }

            // The caller's buffer is no longer needed once the copy is made, so it is handed back
            // before encoding work; nulling the parameter keeps the finally from running it a
            // second time.
            release.run();
            release = null;
            submit(buffer);
            done = true;
        } finally {
            // Reached with release still set only when something failed before the copy was made,
            // so the callback still runs exactly once.
            if (release != null) {
                release.run();
            }

            if (!done && buffer != null) {
                release(buffer);
            }
        }
    }

    /**
     * Sends the last frame again, so the film keeps time when a new frame is late.
     */
    public void repeat() throws IOException {
        // Does nothing before the first frame; afterwards each call adds one more frame, and so
        // one more frame time, to the film.
        if (last != null) {
            submit(last);
        }
    }

    /**
     * Throws on a closed writer, which makes every writing path reject use after close. An NV12
     * frame is width × height luma bytes plus half that again for chroma: 1920x1080 gives
     * 3,110,400.
     */
    private int frameBytes() throws IOException {
        if (writer == null) {
            throw new IOException("the writer is closed");
        }

        return width * height * 3 / 2;
    }

    private Pointer newBuffer() throws IOException {
        PointerByReference ref = new PointerByReference();
        check(mf.MFCreateMemoryBuffer(frameBytes(), ref), "MFCreateMemoryBuffer");
        return ref.getValue();
    }

    /**
     * The buffer's length is set again on every call, so a resent buffer from repeat() gets the
     * same treatment as a new one.
     */
    private void submit(Pointer buffer) throws IOException {
        check(com(buffer, SET_CURRENT_LENGTH, frameBytes()), "SetCurrentLength");

        final PointerByReference sampleRef = new PointerByReference();
        check(mf.MFCreateSample(sampleRef), "MFCreateSample");
        Pointer sample = sampleRef.getValue();
        try {
            check(com(sample, ADD_BUFFER, buffer), "AddBuffer");

            // Stamped from the count of accepted frames, not from the wall clock, so a repeated
            // frame moves the film forward exactly one frame.
            long time = time(written);
            check(com(sample, SET_SAMPLE_TIME, time), "SetSampleTime");
            check(com(sample, SET_SAMPLE_DURATION, time(written + 1) - time), "SetSampleDuration");

            /// The sink writer keeps it, and so keeps a reference of its own.
            check(com(writer, WRITE_SAMPLE, stream, sample), "WriteSample");
            // Incremented only after a successful WriteSample, so a failed frame leaves the
            // timeline unchanged for the next attempt.
            written++;
        } finally {
            release(sample);
        }

        // On a repeat the buffer is already last and must stay; a new buffer takes over the kept
        // reference and the previous one is released.
        if (buffer != last) {
            release(last);
            last = buffer;
        }
    }

    /**
     * A frame's position in 100 ns units, worked out from the frame count so rounding never adds up.
     */
    private long time(long frame) {
        // At 30 fps, frames 1, 2 and 3 fall at 333,333, 666,666 and 1,000,000, giving durations
        // 333,333, 333,333 and 333,334: every stamp is computed from zero, so truncation never
        // piles up.
        return frame * 10_000_000L / fps;
    }

    @Override
    public void close() throws IOException {
        @Nullable IOException fault = null;
        if (writer != null) {
            // Finalize writes out whatever remains of the file; it runs before shutdown(), which
            // would otherwise release the writer first.
            int hr = com(writer, FINALIZE);
            /// Nothing was ever submitted, so there is nothing owed and failing to finalize nothing is not an error.
            if (hr < 0 && written > 0) {
                fault = new IOException("Finalize failed: " + hex(hr));
            }
        }

        // Runs even when Finalize failed, and the fault is only thrown afterwards, so native
        // resources are always given back.
        shutdown();
        if (fault != null) {
            throw fault;
        }
    }

    private void shutdown() {
        // Order is the reverse of acquisition: buffer, writer, Media Foundation, then COM.
        release(last);
        last = null;

        if (writer != null) {
            release(writer);
            writer = null;
        }

        if (started) {
            mf.MFShutdown();
            started = false;
        }

        if (comJoined) {
            ole.CoUninitialize();
            comJoined = false;
        }
    }

    // </editor-fold>

    // <editor-fold desc="com plumbing">

    private Pointer attributes(int count) throws IOException {
        PointerByReference ref = new PointerByReference();
        check(mf.MFCreateAttributes(ref, count), "MFCreateAttributes");
        return ref.getValue();
    }

    private Pointer mediaType() throws IOException {
        PointerByReference ref = new PointerByReference();
        check(mf.MFCreateMediaType(ref), "MFCreateMediaType");
        return ref.getValue();
    }

    private static void setUint32(Pointer attributes, String key, int value) throws IOException {
        check(com(attributes, SET_UINT32, guid(key), value), "SetUINT32 " + key);
    }

    private static void setUint64(Pointer attributes, String key, long value) throws IOException {
        check(com(attributes, SET_UINT64, guid(key), value), "SetUINT64 " + key);
    }

    private static void setGuid(Pointer attributes, String key, String value) throws IOException {
        check(com(attributes, SET_GUID, guid(key), guid(value)), "SetGUID " + key);
    }

    /**
     * Calls a vtable slot, which is all COM is: the first word of the object points at its vtable, and the given slot
     * of that is a function that takes the `this` and returns an `HRESULT`.
     */
    private static int com(Pointer object, int slot, Object... arguments) {
        Pointer vtable = object.getPointer(0);
        // Slots are pointer-sized, so slot 3 sits 24 bytes into the vtable on a 64-bit machine.
        Pointer fn = vtable.getPointer((long) slot * Native.POINTER_SIZE);
        Object[] all = new Object[arguments.length + 1];
        all[0] = object;
        System.arraycopy(arguments, 0, all, 1, arguments.length);
        // Every method called here returns an HRESULT, read as an int, where a negative value
        // means failure.
        return Function.getFunction(fn).invokeInt(all);
    }

    private static void release(@Nullable Pointer object) {
        if (object != null) {
            com(object, RELEASE);
        }
    }

    /**
     * The data1-3 fields are written into memory in the machine's byte order, because that is what they are in a GUID;
     * the remaining eight bytes are the string in the order it is written in.
     */
    static Memory guid(String text) {
        // The dashes are dropped, leaving 32 hex digits: 8, 4 and 4 for the three leading fields,
        // then 16 for the trailing eight bytes.
        String hex = text.replace("-", "");
        Memory memory = new Memory(16);
        // Eight hex digits can exceed Integer.MAX_VALUE, so they are parsed as long and narrowed,
        // keeping the same 32 bits.
        memory.setInt(0, (int) Long.parseLong(hex.substring(0, 8), 16));
        memory.setShort(4, (short) Integer.parseInt(hex.substring(8, 12), 16));
        memory.setShort(6, (short) Integer.parseInt(hex.substring(12, 16), 16));
        for (int i = 0; i < 8; i++) {
            memory.setByte(8 + i, (byte) Integer.parseInt(hex.substring(16 + 2 * i, 18 + 2 * i), 16));
        }
        return memory;
    }

    /**
     * Compares the first 16 bytes of each pointer, a whole GUID, in memory order.
     */
    private static boolean sameGuid(Pointer a, Pointer b) {
        for (int i = 0; i < 16; i++) {
            if (a.getByte(i) != b.getByte(i)) {
                return false;
            }
        }

        return true;
    }

    private static void check(int hr, String what) throws IOException {
        // HRESULT failures have the top bit set, so a negative int is a failure and zero or
        // positive is success.
        if (hr < 0) {
            throw new IOException(what + " failed: " + hex(hr));
        }
    }

    private static String hex(int hr) {
        // Formats as eight upper-case hex digits, so a failure such as RPC_E_CHANGED_MODE prints
        // as 0x80010106.
        return String.format("0x%08X", hr);
    }

    // </editor-fold>

    interface MfPlat extends Library {
        int MFStartup(int version, int flags);

        int MFShutdown();

        int MFCreateAttributes(PointerByReference attributes, int initialSize);

        int MFCreateMediaType(PointerByReference mediaType);

        /**
         * The length is the buffer's capacity; its current length starts at zero and is set
         * separately.
         */
        int MFCreateMemoryBuffer(int maxLength, PointerByReference buffer);

        int MFCreateSample(PointerByReference sample);
    }

    interface MfReadWrite extends Library {
        int MFCreateSinkWriterFromURL(WString url, Pointer byteStream, Pointer attributes, PointerByReference writer);
    }

    interface Ole32 extends Library {
        int CoInitializeEx(Pointer reserved, int coInit);

        /**
         * Must be called once for each CoInitializeEx that succeeded, which comJoined keeps track
         * of.
         */
        void CoUninitialize();

        void CoTaskMemFree(Pointer pointer);
    }
}
