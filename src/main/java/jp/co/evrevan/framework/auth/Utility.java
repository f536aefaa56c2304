/*
 * Static helpers for the auth package: little-endian conversion between ints or longs and bytes,
 * MD5 and SHA-1 digests with hex formatting, and file input and output on Android storage. Reads
 * go through readData, which drains a stream in 64 KB chunks into a buffer or passes them to a
 * listener. Writes take a file lock with bounded retries, write to a temporary file and rename it
 * onto the target, so the target changes only after the write finishes. Paths starting with "/"
 * are used as given; other paths are file names in the app's private files directory.
 */
package jp.co.evrevan.framework.auth;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
	/**
	 * Writes src in little-endian order into dst at dst_offset; with a null dst a new 4-byte array
	 * is used, so dst_offset must then be 0. Example: 0x01020304 gives 04 03 02 01.
	 */
	public final static byte[] int2byte_l(int src, byte[] dst, int dst_offset) {
		if(dst==null) dst = new byte[4];
		for(int i=0 ; i<4 ; i=i+1) {
			dst[i+dst_offset] = (byte) (src >>> (i*8) & 0xFF);
		}
		return dst;
	}

	public final static byte[] int2byte_l(int src) {
		return int2byte_l(src, null, 0);
	}

	public final static byte[] long2byte_l(long src, byte[] dst, int offset) {
		if(dst==null) dst = new byte[ 8 ];
		for(int i=0 ; i<8 ; i=i+1) {
			dst[i+offset] = (byte) (src >>> (i*8) & 0xFF);
		}
		return dst;
	}

	public final static byte[] long2byte_l(long src) {
		return long2byte_l(src, null, 0);
	}

	public final static int byte2int_l(byte[] data, int offset) {
		// Returns -1 when fewer than 4 bytes are available at offset, a value a real int can also
		// have.
		if(data==null || data.length < offset+4) {
			return -1;
		}
		int intD = 0;
		int tmp;
		for(int i=0 ; i<4 ; i=i+1) {
			tmp = data[i+offset] & 0xFF;
			// Bytes are masked to 0..255 before shifting so sign extension does not spill into
			// higher bytes; 04 03 02 01 gives 0x01020304.
			intD = intD + (tmp << i*8);
		}
		return intD;
	}
	public final static int byte2int_l(byte[] data) {
		return byte2int_l(data, 0);
	}

	public final static long byte2long_l(byte[] data, int offset) {
		// Same -1 result for short or null input as byte2int_l.
		if(data==null || data.length < offset+8) return -1;
		long longD = 0;
		long tmp;
		for(int i=0 ; i<8 ; i=i+1) {
			tmp = data[i+offset] & 0xFF;
			longD = longD + (tmp << i*8);
		}
		return longD;
	}

	public final static long byte2long_l(byte[] data) {
		return byte2long_l(data, 0);
	}

	public final static boolean equalBytes(byte[] o1, byte[] o2) {
		// Two nulls count as equal; one null never equals a non-null array.
		if(o1==null && o2==null) {
			return true;
		}
		if(o1==null && o2!=null) {
			return false;
		}
		if(o1!=null && o2==null) {
			return false;
		}
		if(o1.length != o2.length) {
			return false;
		}
		for(int i=0; i<o1.length; i++) {
			if(o1[i]!=o2[i]) {
				return false;
			}
		}
		return true;
	}
	public final static byte[] str2byte(String str) {
		if(str == null) {
			return new byte[0];
		}
		// Uses the platform default charset; null gives an empty array instead of throwing.
		return str.getBytes();
	}

	public static byte[] digestMD5(byte[] password) {
		// Returns an empty array instead of throwing when the MD5 algorithm is unavailable.
		byte[] ret = new byte[0];
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			md5.update(password);
			ret = md5.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			ret = new byte[0];
		}
		return ret;
	}

	public static byte[] digestMD5(String password) {
		return digestMD5(password.getBytes());
	}

	/**
	 * @param filepath ファイルパス
	 * @return 外部ストレージのファイルの場合はtrue、それ以外falseを返す
	 */
	public static boolean isExternalFilepath( String filepath ) {
		// A plain prefix test on the external storage root path; filepath must be non-null.
		return filepath.startsWith( Environment.getExternalStorageDirectory().getAbsolutePath() );
	}

	public static File getFile(Context context, String filepath) {
		// A leading "/" means an absolute path; anything else is resolved by
		// Context.getFileStreamPath in the app's private files directory.
		if(filepath.startsWith("/")) {
			return new File(filepath);
		} else {
			return context.getFileStreamPath(filepath);
		}
	}
	public static byte[] readFiledata( Context context, String filepath ) throws IOException {
		if(filepath.startsWith("/")) {
			return readFiledata(new File(filepath));
		} else {
			return readFiledata(context.openFileInput(filepath));
		}
	}
	/**
	 * デバイスのファイルからデータを取得（外部ストレージ可）
	 * @param file
	 * @return ファイルが読めなかった場合はNULLを返す
	 * @throws IOException
	 */
	public static byte[] readFiledata( File file ) throws IOException {
		// Returns null for a missing path or a directory.
		if ( file.isFile() == false ) {
			return null;
		}
		return readFiledata(new FileInputStream(file));
	}
	public static byte[] readFiledata( FileInputStream fin ) throws IOException {
		if ( fin == null ) {
			return null;
		}
		return readData(fin);
	}

	public static byte[] readData( InputStream input ) throws IOException {
		return readData(input, null);
	}

	public static byte[] readData( InputStream input, IReadDataListener listener ) throws IOException {
		if ( input == null ) {
			return null;
		}

		// Reads until read returns 0 or less and closes the stream in finally, even when a read
		// fails.
		ByteBuilder buffer = new ByteBuilder();
		final BufferedInputStream bis = new BufferedInputStream( input );
		try {
			final int fillsize = 64 * 1024;
			byte data[] = new byte[fillsize];
			int readsize;
			byte[] writedata;
			while ( ( readsize = bis.read( data ) ) > 0 ) {
				// After a short read the buffer shrinks to that size and later reads use it; a
				// 100000-byte file reads 65536 bytes, then 34464, leaving data at 34464 bytes.
				if ( readsize < data.length ) {
					// read　データからデータサイズにあわせてnewする。以降はこのサイズで読み込む
					writedata = new byte[ readsize ];
					System.arraycopy( data, 0, writedata, 0, readsize );
					data = writedata;
				} else {
					// Full reads pass the reused buffer itself, so a listener must copy the bytes
					// before returning.
					writedata = data;
				}

				// string変換しないで操作するモードを追加
				if ( listener == null ) {
					buffer.append( writedata, readsize );
				} else {
					// In listener mode nothing is appended to buffer; the data reach the caller
					// only through the listener.
					listener.onReadData(writedata, readsize);
				}
			}
		} finally {
			bis.close();
		}
		return buffer.getBytes();
	}

	public static interface IReadDataListener {
		public void onReadData( byte[] buffer, int size );
	}

	/**
	 * 外部ストレージへファイル書き込み
	 * @param filepath
	 * @param data
	 * @return ファイルの書き込みに成功すればtrue
	 * @throws IOException
	 */
	public static boolean writeExtralFiledata( String filepath, byte[] data ) throws IOException, ThreadSleepException {
		// An unmounted external storage is reported by an exception, not by false.
		if ( isWritableExternalStorage() == false ) {
			throw new ExternalStorageException("media not mounted: stage: " + Environment.getExternalStorageState());
		}

		final File file = new File( filepath );

		return writeFiledata(file, data, true);
	}

	/**
	 * ファイルへ書き込み処理共通
	 * @param file
	 * @param data
	 * @param singleton true： ロック・別ファイルへの書き込み→リネーム  false： ロック・直接ファイルへ書き込み
	 * @return
	 * @throws IOException
	 * @throws FileLockException
	 * @throws ThreadSleepException
	 */
	private static boolean writeFiledata(File file, byte[] data, boolean singleton) throws IOException, ThreadSleepException {
		File dir = file.getParentFile();
		// Missing parent directories are created first; failing that throws instead of returning
		// false.
		if ( dir.exists() == false ) {
			if ( dir.mkdirs() == false ) {
				// ここもしにそう
				throw new MakeDirectoryException("mkdirs failed: " + dir.getAbsolutePath());
			}
		}
		if ( singleton ) {	// singleton動作
			// Writes to a sibling file with a ".tmp" suffix, then renames it onto the target, so
			// the target changes only after the write finishes.
			final File tmpFile = new File( file.getAbsoluteFile() + ".tmp" );
			final FileOutputStream fos = new FileOutputStream( tmpFile );
			if ( writeFiledata(fos, data)== false ) {
				Debug.logError( "file output error: " + tmpFile.getAbsolutePath() );
				return false;
			} else {
				if ( tmpFile.renameTo( file ) == false ) {
					Debug.logError( "file rename error: " + tmpFile.getAbsolutePath() + " to " + file.getAbsolutePath() );
					// On a failed rename the temp file is deleted and false returned; no exception
					// is thrown.
					if ( tmpFile.delete() == false ) {
						// できなくてもそんなにこまらんけどなんか変
						Debug.logError( "tmpfile " + tmpFile.getAbsolutePath() + " delete failed" );
					}
					// ここで失敗しても例外は投げない
					return false;
				}
			}
			return true;
		} else {
			return writeFiledata(new FileOutputStream( file ), data);
		}
	}

	private static boolean writeFiledata( FileOutputStream fos, byte[] data ) throws IOException, ThreadSleepException {
		try {
			final FileChannel fc = fos.getChannel();
			FileLock fl = null;
			{
				// Polls tryLock up to 10 times at 100 ms intervals, about one second in all;
				// tryLock returns null while another program holds the lock.
				final long LOCK_TIMEOUT = 10 * 100L;	// ミリ秒
				long time = 0L;
				while ( time < LOCK_TIMEOUT && ( fl = fc.tryLock() ) == null ) {
					try {
						Thread.sleep( 100L );
					} catch (InterruptedException e) {
						// An interrupt during the wait becomes ThreadSleepException, and the outer
						// finally still closes the stream.
						e.printStackTrace();
						//ここは通っちゃだめな場所
						throw new ThreadSleepException();
					}
					time += 100L;
				}
			}
			// Not getting the lock within the limit is reported by exception, not by false.
			if ( fl == null ) {
				throw new FileLockException();
			}
			final BufferedOutputStream bos = new BufferedOutputStream( fos );
			try {
				bos.write( data );
			} finally {
				// Closing the buffered stream flushes it and closes fos, which also closes the
				// channel and releases the lock.
				bos.close();
			}
		} finally {
			fos.close();
		}
		return true;
	}

	/**
	 * 書き込み可能な外部ストレージがマウントされているか
	 * @return
	 */
	public static boolean isWritableExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}


	/**
	 * デバイスのファイルへデータを書き込み
	 *
	 * @param filepath
	 *            ファイル名
	 * @param data
	 *            上書きするデータ
	 */
	public static boolean writeInnerFiledata(Context context, String filepath, byte[] data ) throws IOException, ThreadSleepException {
		return writeInnerFiledata(context, filepath, 0, data);
	}

	public static boolean writeInnerFiledata(Context context, String filepath, int mode, byte[] data ) throws IOException, ThreadSleepException {
		// The data go to a temporary file in the cache directory, which is then renamed to the
		// target; a rename that renameTo cannot do returns false instead of throwing.
		final File temp = File.createTempFile("tmp", "", context.getCacheDir());
		// cacheDirに一時ファイルを作成してからrenameする

		final FileOutputStream fos = new FileOutputStream(temp);
		if (writeFiledata(fos, data) == false) {
			Debug.log("write temp failed");
			return false;
		} else {
			File file = getFile(context, filepath);
			if( temp.renameTo(file) == false ) {
				Debug.log("rename failed: " + temp.getAbsoluteFile() + " to " + file.getAbsolutePath());
				return false;
			}
		}
		return true;
	}


	/**
	 * byte列を16進文字列に変換
	 * @param data
	 * @return
	 */
	public static String hexString_old(byte[] data) {
		return hexString_old(data, false);
	}

	/**
	 * byte列を16進文字列に変換
	 * @param data
	 * @param spaceflg 16進が2文字単位のためスペースを挟むかどうかのフラグ
	 * @return
	 */
	public static String hexString_old(byte[] data, boolean spaceflg) {
		StringBuilder builder = new StringBuilder();
		if ( data != null ) {
			for ( int i = 0; i < data.length; ++i ) {
				// Masks to 0..255 and prints without padding, so 0x0a becomes "a" and the output
				// length varies; hexString pads every byte to two digits.
				int num = data[i] & 0x000000FF;
				builder.append( Integer.toHexString( num ) );
				if ( spaceflg ) {
					builder.append( " " );
				}
			}
		}
		return builder.toString();
	}
	public static String digestSHA1String_old(byte[] str) {
		return hexString_old(digestSHA1(str));
	}
	public static String digestSHA1String_old(String str) {
		return digestSHA1String_old(str.getBytes());
	}
	public static String digestMD5String_old(byte[] str) {
		return hexString_old(digestMD5(str));
	}
	public static String digestMD5String_old(String str) {
		return digestMD5String_old(str.getBytes());
	}
	public static String digestMD5String_old( long val ) {
		return digestMD5String_old( ""+val );
	}

	public static byte[] digestSHA1(byte[] password) {
		byte[] ret = new byte[0];
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(password);
			ret = sha1.digest();
		} catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
			ret = new byte[0];
		}
		return ret;
	}
	public static byte[] digestSHA1(String password) {
		return digestSHA1(password.getBytes());
	}
	public static String digestSHA1String(byte[] str) {
		return hexString(digestSHA1(str));
	}
	public static String digestSHA1String(String str) {
		return digestSHA1String(str.getBytes());
	}


	/**
	 * byte列を16進文字列に変換
	 * @param data
	 * @return
	 */
	public static String hexString(byte[] data) {
		return hexString(data, false);
	}

	/**
	 * byte列を16進文字列に変換
	 * @param data
	 * @param spaceflg 16進が2文字単位のためスペースを挟むかどうかのフラグ
	 * @return
	 */
	public static String hexString(byte[] data, boolean spaceflg) {
		StringBuilder builder = new StringBuilder();
		if ( data != null ) {
			for ( int i = 0; i < data.length; ++i ) {
				// %02x on a Byte prints its unsigned value in two digits, so -1 becomes "ff" and
				// 10 becomes "0a".
				builder.append( String.format("%02x", data[i] ) );
				if ( spaceflg ) {
					builder.append( " " );
				}
			}
		}
		return builder.toString();
	}



	public static void rotateStorageFile(Context context, String filename) {
		File target = getFile(context, filename);
		// Renames the file by adding a dot and the current time in milliseconds, so each rotation
		// gets its own name.
		target.renameTo( getFile(context, filename + "." + System.currentTimeMillis()));
	}

}
