package com.cisco.audio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Wrapper class for DataInputStream that assists in reading bytes from the input stream into byte buffers in native code
 */
public final class AudioInStream {
    
    /**
     * Static read and seek look streams up by id, so every instance stays in streamMap, and so
     * stays reachable, until close() is called.
     */
    private static Logger logger = Logger.getLogger(AudioInStream.class);
    
    private ByteBuffer _buf;
    private final Object lock = new Object();
    private InputStream _inputStream;
    private int _channel;
    private int _size;
    
    private long _id;
    private static final Map<Long, AudioInStream> streamMap = Collections.synchronizedMap(new HashMap<Long, AudioInStream>());
    private static long base_id = 0;
    private static final Object globalLock = new Object();
    
    /**
     * Constructor 
     * @param buf - the buffer holding the audio data
     * @param size - the number of bytes of audio data in the buffer
     * @throws IOException 
     */
    protected AudioInStream(ByteBuffer buf, int size) throws IOException
    {
        _size = size;
        _buf = buf;
        // The stream covers the whole backing array, whose length is a multiple of 512 bytes.
        // _size holds only the bytes actually read from the source, so the tail past _size is zero
        // padding.
        _inputStream = new ByteArrayInputStream(buf.array());
        
        synchronized (globalLock) {
            // Ids start at 0 and are handed out under globalLock so two threads never get the same
            // id. This counter is separate from the one in AudioOutStream.
            _id = base_id++;
        }
        streamMap.put(_id, this);
    }
    
    /**
     * Factory 
     * 
     * @param in - the input stream to wrap
     * @return - an instance of AudioInStream containing the audio data
     * @throws IOException 
     */
    public static AudioInStream createAudioInStream(InputStream in) throws IOException
    {
        // Create DataInputStream
        DataInputStream dataStream = new DataInputStream(in);
        
        // Create byte array list
        ArrayList<byte[]> byteArrayList = new ArrayList<byte[]>();
        
        // Read from the stream
        boolean done = false;
        byte[] buf;
        int size = 0;
        // readNBytes blocks until it fills all 512 bytes or reaches end of stream, returning 0
        // rather than -1 at the end. The loop stops after the first short chunk, and that chunk is
        // still added. For example, 1100 input bytes give chunks of 512, 512 and 76, so size is
        // 1100 and the buffer holds 1536 bytes. 1024 bytes give a third, empty chunk. Empty input
        // gives one zero chunk and size 0.
        while (!done) {
            buf = new byte[512];
            int bytesRead = dataStream.readNBytes(buf, 0, 512);
            if (bytesRead > -1) size += bytesRead;
            if (bytesRead < 512) done = true;
            byteArrayList.add(buf);
        }
        
        // Store in byte buffer
        ByteBuffer byteBuffer = ByteBuffer.allocate(512 * byteArrayList.size());
        // ByteBuffer defaults to big-endian. The order only affects multi-byte accessors on this
        // buffer, not the raw array the stream reads.
        if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            logger.debug("Switched byte order to little endian.");
        }
        for (byte[] b : byteArrayList) {
            byteBuffer.put(b);
        }
        // Every chunk was put whole, so after the flip the limit equals the capacity and the
        // position is 0.
        byteBuffer.flip();
        
        return new AudioInStream(byteBuffer, size);
    }
    
    /**
     * Resets the stream to its original buffer
     */
    protected void resetBuffer()
    {
        _buf.rewind();
        
        // A fresh ByteArrayInputStream restarts reading at byte 0 of the backing array.
        synchronized (lock) {
            _inputStream = new ByteArrayInputStream(_buf.array());
        }
    }
    
    /**
     * Move the read offset in this data input stream
     * 
     * @param id - the id of the stream
     * @param offset - the amount of bytes to skip
     * @return - the number of bytes skipped
     */
    protected static long seek(long id, int offset)
    {
        logger.trace("Seeking " + offset + " bytes in AudioInStream.");
        
        long size = 0;
        
        AudioInStream is = streamMap.get(id);
        
        if (null == is) {
            logger.error("Audio input stream " + id + " was not found!");
            return 0;
        }
        if (null == is._inputStream) {
            logger.error("Audio input stream's internal stream is null!");
            return 0;
        }
        
        // The stream is reset first, so the offset counts from the start of the data, not from the
        // current position. A negative offset skips nothing. Skipping past the end stops at the
        // end, so the return value can be less than the offset.
        is.resetBuffer();
        
        synchronized (is.lock) {
            try {
                size = is._inputStream.skip(offset);
            }
            catch (Throwable t) {
                logger.error("Error in seek.", t);
                return 0;
            }
        }
        
        logger.trace("Returning offset of " + size);
        return size;
    }
    
    protected void addToChannel(int channel)
    {
        _channel = channel;
    }
    
    protected void removeFromChannel(int channel)
    {
        // -1 marks the stream as not on any channel.
        _channel = -1;
    }
    
    /**
     * Read a specified byte length from input stream into output buffer
     * 
     * @param id - the id of the stream to read from
     * @param buf - output buffer
     * @param len - number of bytes to read
     * @return - number of bytes read
     */
    public static int read(long id, byte[] buf, int len)
    {
        logger.trace("Reading " + len + " bytes from AudioInStream.");
        
        int size = 0;
        
        AudioInStream is = streamMap.get(id);
        
        if (null == is) {
            logger.error("Audio input stream " + id + " was not found!");
            return 0;
        }
        if (null == is._inputStream) {
            logger.error("Audio input stream's internal stream is null!");
            return 0;
        }
        
        synchronized (is.lock) {
            try {
                // The result is -1 once the data is exhausted. It is 0 for an unknown id, for len
                // 0, or when an exception is caught, such as when len exceeds buf.length.
                size = is._inputStream.read(buf, 0, len);
            }
            catch (Throwable t) {
                logger.error("Error in read.", t);
                return 0;
            }
        }
        
        logger.trace("Returning size of " + size);
        return size;
    }
    
    /**
     * Close the stream
     * @throws IOException 
     */
    public void close() throws IOException
    {
        // This only unregisters the stream. Later read or seek calls with this id log an error and
        // return 0.
        streamMap.remove(_id);
    }

    protected int getSize() {
        return _size;
    }
}
