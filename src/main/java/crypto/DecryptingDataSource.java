/*
 * Decrypts the bytes of an upstream DataSource as they are read, using AES in CBC mode with PKCS7
 * padding and the key and IV given at construction. open builds and initializes the cipher, wraps
 * the upstream source in a DataSourceInputStream, and chains that into a CipherInputStream that
 * read then drains. close drops the stream and closes the upstream source, so open must come
 * before any read. Subclasses can swap the transformation by overriding createCipher.
 */
package crypto;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import player.ExoException;
import util.Assertions;
import datasource.AssetDataSource;
import datasource.ContentDataSource;
import datasource.DataSource;
import datasource.DataSourceException;
import datasource.DataSourceInputStream;
import datasource.DataSpec;
import datasource.FileDataSource;
import datasource.RawResourceDataSource;
import datasource.TransferListener;
import datasource.UdpDataSource;

/** A {@link DataSource} that decrypts data after reading it from an upstream source. */
class DecryptingDataSource implements DataSource {

  private final DataSource upstream;

  private final byte[] secretKey;
  private final byte[] iv;

  /**
   * Null until open succeeds and again after close; read asserts it is set.
   */
  private CipherInputStream cipherInputStream;

  /**
   * @param upstream The upstream {@link DataSource} from which encrypted data can be read.
   * @param secretKey The secret key.
   * @param iv The initialization vector.
   */
  public DecryptingDataSource(DataSource upstream, byte[] secretKey, byte[] iv) {
    this.upstream = upstream;
    this.secretKey = secretKey;
    this.iv = iv;
  }

  @Override
  public final void addTransferListener(TransferListener transferListener) {
    upstream.addTransferListener(transferListener);
  }

  @Override
  public final long open(DataSpec dataSpec) throws ExoException, UnsupportedEncodingException,
      RawResourceDataSource.RawResourceDataSourceException, UdpDataSource.UdpDataSourceException,
      AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException,
      DataSourceException, FileDataSource.FileDataSourceException {
    Cipher cipher;
    try {
      // Checked provider errors are rethrown unchecked, since open's throws list has no place for
      // them.
      cipher = createCipher();
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new RuntimeException(e);
    }
    // The key length picks the AES variant (16, 24 or 32 bytes); any other length makes init throw
    // InvalidKeyException, which is rethrown unchecked.
    SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
    // CBC needs a 16-byte IV; another length fails in init with
    // InvalidAlgorithmParameterException.
    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    try {
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
    } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new RuntimeException(e);
    }

    DataSourceInputStream inputStream = new DataSourceInputStream(upstream, dataSpec);
    cipherInputStream = new CipherInputStream(inputStream, cipher);
    inputStream.open();
    // The plaintext length is not known up front, since padding removes between 1 and 16 bytes at
    // the end, so -1 is reported.
    return -1L;
  }

  @Override
  public final int read(byte[] buffer, int offset, int readLength) throws IOException {
    Assertions.checkNotNull(cipherInputStream);
    int bytesRead = cipherInputStream.read(buffer, offset, readLength);
    // Any negative end-of-stream value from the cipher stream is normalized to -1.
    if (bytesRead < 0) {
      return -1;
    }
    return bytesRead;
  }

  @Override
  public final Uri getUri() {
    return upstream.getUri();
  }

  @Override
  public final Map getResponseHeaders() {
    return upstream.getResponseHeaders();
  }

  @Override
  public void close() throws IOException {
    // A second close, or a close without a successful open, does nothing; the cipher stream is
    // dropped and the upstream source is closed directly.
    if (cipherInputStream != null) {
      cipherInputStream = null;
      upstream.close();
    }
  }

  /**
   * The platform provider must support this transformation string, or open fails with a
   * RuntimeException.
   */
  protected Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    return Cipher.getInstance("AES/CBC/PKCS7Padding");
  }

}
