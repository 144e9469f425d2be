package com.cisco.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Simple wrapper for output stream
 */
public final class AudioOutStream {

    /**
     * Instances are registered by id in streamMap until close(). Ids come from a counter separate
     * from AudioInStream's, so an input and an output stream can share an id.
     */
    private static final Logger logger = Logger.getLogger(AudioOutStream.class);
    
    private final Object lock = new Object();
    private ByteArrayOutputStream _outStream;
    private boolean _hasWritten = false;

    private long _id;
    private static final Map<Long, AudioOutStream> streamMap = Collections.synchronizedMap(new HashMap<Long, AudioOutStream>());
    private static long base_id = 0;
    private static final Object globalLock = new Object();
    
    /**
     * Constructor
     * @param outStream - the output stream to wrap
     */
    public AudioOutStream(ByteArrayOutputStream outStream)
    {
        _outStream = outStream;
        
        synchronized (globalLock) {
            _id = base_id++;
        }
        streamMap.put(_id, this);
    }
    
    /** 
     * Grabs a copy of the stream for writing out to a destination
     */
    public InputStream copyToInputStream()
    {
        logger.debug("Size of stream is " + _outStream.size());
        // This is a snapshot. Bytes written afterwards do not appear in the returned stream.
        return new ByteArrayInputStream(_outStream.toByteArray());
    }
    
    /**
     * Method for encoding audio to the output stream
     * 
     * @param id - the id of the stream to write to
     * @param buf - the data to encode
     * @param len - the size of the buffer
     * @return - true if the data was written
     */
    public static boolean write(long id, byte[] buf, int len)
    {
        AudioOutStream os = streamMap.get(id);
        
        if (os == null) {
            logger.error("AudioOutStream " + id + " was not found.");
            return false;
        }
        
        synchronized(os.lock) {
            
            logger.trace("Writing " + len + " bytes to the output stream.");
            
            try {
                // Returns false for an unknown id or when write throws, for example when len
                // exceeds buf.length.
                os._outStream.write(buf, 0, len);
            } catch (Throwable t) {
                logger.warn("Caught exception in write()", t);
                return false;
            }
            return true;
        }
    }
    
    /**
     * Method for encoding audio to the output stream
     * 
     * @param id - the id of the stream to write to
     * @param buf - the data to encode
     * @param len - the number of bytes to write
     * @param index - The index at which to write to the stream
     * @return - true if the data was written
     */
    public static boolean writeAt(long id, int index, byte[] buf, int len)
    {
        // A negative index throws, while an unknown id only returns false.
        if (index < 0) throw new IllegalArgumentException("index (" + index + ") must be greater than or equal to 0.");
        
        AudioOutStream os = streamMap.get(id);
        
        if (os == null) {
            logger.error("AudioOutStream " + id + " was not found.");
            return false;
        }
        
        synchronized(os.lock) {
            
            logger.trace("Writing " + len + " bytes to the output stream.");
            
            try {
                byte[] bArray = os._outStream.toByteArray();
                byte[] copiedArray;
                // Bytes from index to index + len - 1 are overwritten, and the stream grows if
                // needed. For example, with 10 bytes, index 8 and len 4, the result holds 12
                // bytes. With index 20 and len 4, it holds 24 bytes and bytes 10 to 19 are zero.
                if (index + len > bArray.length) {
                    copiedArray = new byte[index + len];
                } else {
                    copiedArray = new byte[bArray.length];
                }
                System.arraycopy(bArray, 0, copiedArray, 0, bArray.length);
                System.arraycopy(buf, 0, copiedArray, index, len);
                
                // From here on, _outStream is a new object, so the ByteArrayOutputStream passed to
                // the constructor no longer sees later writes.
                os._outStream = new ByteArrayOutputStream();
                os._outStream.write(copiedArray, 0, copiedArray.length);
            } catch (Throwable t) {
                logger.warn("Caught exception in writeAt()", t);
                return false;
            }
            return true;
        }
    }
    
    
    /**
     * Close the stream
     * @throws IOException 
     */
    public void close() throws IOException
    {
        streamMap.remove(_id);
    }
}
