package br.com.cyrefen.sistema;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric (the host) cannot run the framework's reading of a package for its APK Signature
 * Scheme v2 check: MemoryMappedFileDataSource wraps the file in an Android-only DirectByteBuffer,
 * which the JVM does not let it build. This reads the same bytes with a FileChannel and hands them
 * to the same digester, so the framework's own verifier checks the package.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {

    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long posicao = (Long) ReflectionHelpers.getField(real, "mFilePosition") + offset;
        // not closed: the descriptor belongs to the framework's reader
        FileChannel canal = new FileInputStream(fd).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate(size);
        while (bytes.hasRemaining()) {
            int lidos = canal.read(bytes, posicao + bytes.position());
            if (lidos < 0) {
                throw new EOFException();
            }
        }
        bytes.flip();
        Method consume = Class.forName("android.util.apk.DataDigester", false, real.getClass().getClassLoader())
                .getDeclaredMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, bytes);
    }
}
