/*
 * Bundles named byte arrays into one binary pack and reads them back. Entries build up through
 * addFile in two parallel arrays, files and datas, kept index-aligned. PutFiles writes them as a
 * 16-byte signature XORed with the key, four little-endian header words, a size table,
 * zero-terminated names and the joined data. When g_secure_flg is set, the total-size word is
 * bit-inverted and every byte after the header goes through a byte permutation seeded by the entry
 * count. parsePackdata reverses this, takes the permutation flag from the inverted word's sign
 * bit, and refills files and datas for the getPackData accessors.
 */
package jp.co.evrevan.framework.auth;

/**
 * Holds one pack at a time: files[i] names datas[i], and both arrays are replaced together so
 * their lengths match; baTable caches the decode permutation, which depends on files.length.
 */
class PackSF2 {
	/** ﾊﾟｯｸｳﾞｧｰｼﾞｮﾝ */
	private final static String PACKSF2_VERSION = "PackSF2";

	/** ﾊﾟｯｸｳﾞｧｰｼﾞｮﾝｻｲｽﾞ */
	private final static int PACKSF2_HEADSIZE = 16;

	/** 暗号化ｷｰ */
	private String packsf2_header_key = "";

	/** ﾌｧｲﾙ名称ﾃｰﾌﾞﾙ */
	private String[] files = new String[0];

	/** ﾃﾞｰﾀ内容ﾃｰﾌﾞﾙ */
	private byte[][] datas = new byte[0][];

	/**
	 * Booleans are stored as the one-byte text "1" or "0"; getPackDataBool reads anything other
	 * than exactly these "1" bytes, including a missing entry, as false.
	 */
	private final static byte[] BYTE_TRUE = "1".getBytes();
	private final static byte[] BYTE_FALSE = "0".getBytes();

	// =========================================================
	/**
	 * @param key 暗号化キー
	 */
	public PackSF2(String key) {
		this(key, true);
	}

	public PackSF2(String key, boolean secure) {
		packsf2_header_key = key;
		// Only PutFiles reads this flag; parsing takes the mode from the pack itself, so an
		// instance in either mode can read a pack written in either mode.
		g_secure_flg = secure;
	}

	/** 暗号化有効/無効 */
	public boolean g_secure_flg = true;
	/** 高速化のために使いまわしのテーブル */
	byte[] baTable = null;

	/**
	 * ファイルの追加（同名ファイルがある場合は置き換え）
	 */
	synchronized
	public final void addFile(String filename, byte[] data) {
		// 追加要求ファイルが既存ファイル内にある場合、置き換えて終了する
		boolean hasFile = false;

		// Linear search by exact name; on a match the data reference is swapped in place, so the
		// entry keeps its position and its slot in the written tables.
		int size = files.length;
		for (int i = 0; i < size; i++) {
			if (files[i].equals(filename)) {
				hasFile = true;
				datas[i] = data;
				break;
			}
		}

		if (!hasFile) {

			// 新規ファイル追加時は領域の再生成
			String[] newFiles = new String[files.length + 1];
			// Both arrays grow by one and the old entries are copied, which keeps insertion order;
			// PutFiles writes entries in that order.
			byte[][] newDatas = new byte[datas.length + 1][];

			System.arraycopy(files, 0, newFiles, 0, files.length);
			System.arraycopy(datas, 0, newDatas, 0, datas.length);

			// 新しく追加する項目を末尾にｾｯﾄする
			newFiles[(newFiles.length - 1)] =  filename;

			newDatas[(newDatas.length - 1)] = data;

			files = newFiles;
			datas = newDatas;
		}
		// The entry count seeds the permutation, so any cached decode table is dropped whenever
		// entries change.
		baTable = null;
	}

	public final void addFile(String filename, String data) {
		addFile(filename, Utility.str2byte(data));
	}

	public final void addFile(String filename, int data) {
		addFile(filename, Utility.int2byte_l(data));
	}

	public final void addFile(String filename, boolean data) {
		addFile(filename, data ? BYTE_TRUE : BYTE_FALSE);
	}

	public final void addFileLong(String filename, long data) {
		// Longs are stored as decimal text, not as 8 bytes; getPackDataLong parses that text back.
		addFile(filename, Long.toString(data));
	}

	/**
	 * packsf2ﾌｧｲﾙﾍｯﾀﾞへの暗号ｷｰ処理
	 *
	 * @param body
	 */
	private final void keyPack(byte[] body) {
		// 暗号ｷｰ文字列
		byte[] key = Utility.str2byte(packsf2_header_key);

		// XORs the first 16 bytes, or fewer if body is shorter, with the key bytes, repeating the
		// key; with a 3-byte key, positions 0..5 use key indexes 0,1,2,0,1,2. Applying it twice
		// gives back the input, which is how isPackSf2 checks the signature.
		int cnt = 0;

		for (int i = 0; i < PACKSF2_HEADSIZE; i++) {

			body[i] = (byte) (body[i] ^ key[cnt]);

			// 暗号ｷｰｶｳﾝﾄ処理
			if (cnt >= key.length - 1) {

				cnt = 0;

			} else {

				cnt++;
			}

			// 暗号ﾎﾞﾃﾞｨﾃﾞｰﾀ長がﾍｯﾀﾞｻｲｽﾞより小さい場合
			// XOR処理を終了する
			if (i >= body.length - 1) {

				// Stops at the last byte, so a short buffer such as the 7-byte signature in
				// isPackSf2 is not overrun.
				break;
			}
		}
	}

	/**
	 * packsf2かを判定する
	 * @param packdata
	 */
	final boolean isPackSf2(byte[] packdata) {
		// Only as many leading bytes as the signature string has are decoded; a shorter pack makes
		// arraycopy throw, which parsePackdata turns into false.
		byte[] head = new byte[PackSF2.PACKSF2_VERSION.length()];
		System.arraycopy(packdata, 0, head, 0, head.length);
		keyPack(head);

		// Matches only when the reader's key bytes at these positions equal the writer's.
		return new String(head).equals(PackSF2.PACKSF2_VERSION);
	}

	/**
	 * ﾊﾟｯｸｺﾝﾃﾝﾂの生成
	 * @return
	 */
	public final byte[] PutFiles() {
		// 各サイズの初期化
		int total = 0;
		int dirsize = 0;
		int file_cnt = 0;
		int fnames_size = 0;

		// トータルサイズ算出
		for (int i = 0; i < files.length; i++) {
			// Only entries with non-null data are counted, and the write loop skips the same
			// entries, so null entries are left out of the pack.
			if (datas[i] != null) {
				file_cnt++;
				String name = files[i];
				byte[] fname = Utility.str2byte(name);
				// Each name takes its encoded length plus one zero terminator, which needs no
				// write because the new array starts zero-filled.
				fnames_size = fnames_size + fname.length + 1;
				dirsize = dirsize + datas[i].length;
			}
		}

		// 必要データ容量
		total = PACKSF2_HEADSIZE + file_cnt * 4 + fnames_size + dirsize;

		// 出力データの初期化
		byte[] packdata = new byte[total + PACKSF2_HEADSIZE];

		// ﾍｯﾀﾞ情報とｻｲｽﾞﾃｰﾌﾞﾙのｻｲｽﾞ
		int folsize = PACKSF2_HEADSIZE + file_cnt * 4;

		// ﾌｧｲﾙ名称蓄積先のﾎﾟｲﾝﾄ
		int ptr_files = PACKSF2_HEADSIZE + folsize;

		// ﾃﾞｰﾀ内容蓄積先のﾎﾟｲﾝﾄ
		int pos = ptr_files + fnames_size;

		// ﾊﾟｯｸｳﾞｧｰｼﾞｮﾝ名の設定
		System.arraycopy(Utility.str2byte(PackSF2.PACKSF2_VERSION), 0, packdata, 0, Utility.str2byte(PackSF2.PACKSF2_VERSION).length);

		// 暗号化処理
		keyPack(packdata);

		// ﾎﾟｲﾝﾀ(全ﾌｧｲﾙ容量)
		if (g_secure_flg == true) {
			// Inverting a positive total sets the sign bit, which _parsePackdata reads as the sign
			// that the rest of the pack is permuted.
			total = ~total;
		}
		// Example with entries "a" of 3 bytes and "bc" of 2: file_cnt 2, fnames_size 5, dirsize 5,
		// total 16+8+5+5 = 34, buffer 50 bytes; size table at 32..39, names at 40..44, data at
		// 45..49, and the stored offsets are 24 and 29, counted from byte 16.
		System.arraycopy(Utility.int2byte_l(total), 0, packdata, PACKSF2_HEADSIZE, 4);

		// 有効なﾌｧｲﾙﾃﾞｰﾀの数
		System.arraycopy(Utility.int2byte_l(file_cnt), 0, packdata, PACKSF2_HEADSIZE + 4, 4);

		// ﾌｧｲﾙ名称ﾃｰﾌﾞﾙﾎﾟｲﾝﾀ
		System.arraycopy(Utility.int2byte_l(ptr_files - PACKSF2_HEADSIZE), 0, packdata, PACKSF2_HEADSIZE + 8, 4);

		// ﾃﾞｰﾀ内容ﾃｰﾌﾞﾙﾎﾟｲﾝﾀ
		System.arraycopy(Utility.int2byte_l(pos - PACKSF2_HEADSIZE), 0, packdata, PACKSF2_HEADSIZE + 12, 4);

		// file_idx advances only for written entries, so the size table has no gaps and holds
		// exactly file_cnt words.
		int file_idx = 0;
		for (int i = 0; i < files.length; i++) {
			if (datas[i] == null) {
				continue;
			}
			// ｻｲｽﾞ情報
			System.arraycopy(Utility.int2byte_l(datas[i].length), 0, packdata, PACKSF2_HEADSIZE + 16 + file_idx * 4, 4);
			file_idx++;

			// 名称情報
			String sname = files[i];
			byte[] name = Utility.str2byte(sname);
			System.arraycopy(name, 0, packdata, ptr_files, name.length);
			ptr_files = ptr_files + name.length + 1;

			// データ情報
			System.arraycopy(datas[i], 0, packdata, pos, datas[i].length);
			pos = pos + datas[i].length;
		}

		// ｻｲｽﾞﾃｰﾌﾞﾙ以降を変換
		if (g_secure_flg == true) {
			// Permutes from byte 32 to the end: ~total undoes the inversion, and subtracting 16
			// gives the count because the buffer is total + 16 long. The signature and the four
			// header words stay as written.
			SecurityChange(packdata, PACKSF2_HEADSIZE + 4 + 4 + 4 + 4, (~total - PACKSF2_HEADSIZE), file_cnt);
		}

		return packdata;
	}

	/**
	 * 暗号化ｾｷｭﾘﾃｨﾁｪﾝｼﾞ
	 * @param data
	 * @param offset
	 * @param size
	 * @param file_cnt
	 */
	private final void SecurityChange(byte[] data, int offset, int size, int file_cnt) {
		// The seed is the count's low five bits, raised by 10 when below 3, so it lies in 3..31;
		// the cast in the else branch leaves such values unchanged.
		int cnt = file_cnt & 0x1f;
		int i;

		if (cnt < 3) {
			cnt += 10;
		} else {
			cnt = (byte) cnt;
		}

		// 変換ﾃｰﾌﾞﾙ
		// 0:順変換用   1:逆変換用
		int[][] naTable = new int[2][256];

		// テーブル処理：順変換用
		for (i = 0; i < 256; ++i) {
			naTable[0][i] = -1;
		}
		// Slot 0 keeps value 0, so zero bytes, including name terminators, are unchanged by the
		// permutation.
		naTable[0][0] = 0;

		// 変換ｺｰﾄﾞﾃｰﾌﾞﾙの作成
		int dat = 0;
		int cnt_base = cnt;
		// Each value 1..255 is placed by stepping forward from the last used slot, wrapping at
		// 256, past cnt free slots. With seed 10, value 1 lands in slot 10 and value 2 in slot 20.
		// 255 values fill 255 free slots, so every search ends and the table is a permutation.
		for (i = 1; i < 256; i++) {
			cnt = cnt_base;
			while (cnt > 0) {
				dat++;
				dat &= 0xff;
				if (naTable[0][dat] == -1) {
					cnt--;
				}
			}
			naTable[0][dat] = i;
		}

		// テーブル処理：逆変換用
		for (i = 0; i < 256; ++i) {
			// Inverts the table so that naTable[1][v] is the slot holding v; with seed 10,
			// encoding maps 1 to 10, and ChangeSecureData maps 10 back to 1.
			naTable[1][naTable[0][i]] = i;
		}

		for(i=0 ; i<size ; i++){
			// Masking to 0..255 lets negative bytes index the upper half of the table.
			data[offset+i] = (byte) naTable[1][(data[offset+i] & 0x00FF)];
		}
	}

	/**
	 * parse packdata
	 *
	 * @param packdata
	 */
	public final boolean parsePackdata(byte[] packdata) {
		// Runtime failures while reading a malformed pack, such as an out-of-range index, are
		// logged and reported as false.
		try {
			return _parsePackdata(packdata);
		} catch (Exception ex) {
			Debug.logException(ex);
			return false;
		}
	}
	private final boolean _parsePackdata(byte[] packdata) {

		// 初期化
		files = new String[0];
		// State is reset before any check, so every early return below leaves an empty pack, and
		// the decode table is rebuilt for the new count.
		datas = new byte[0][0];
		baTable = null;

		if (packdata == null || packdata.length == 0) {
			return false;
		}

		// ﾍｯﾀﾞ情報からpackかを判別
		if (isPackSf2(packdata) == false) {

			return false;
		}

		// 復号化ﾌﾗｸﾞ
		boolean decodeflg = (Utility.byte2int_l(packdata, PACKSF2_HEADSIZE) & 0x80000000) ==
				Integer.MIN_VALUE;

		// 有効なﾌｧｲﾙﾃﾞｰﾀの数
		int tbl_size = Utility.byte2int_l(packdata, PACKSF2_HEADSIZE + 4);

		// ﾌｧｲﾙ名称ﾃｰﾌﾞﾙﾎﾟｲﾝﾀ
		int ptr_files = Utility.byte2int_l(packdata, PACKSF2_HEADSIZE + 8) + PACKSF2_HEADSIZE;

		// ﾃﾞｰﾀ内容ﾃｰﾌﾞﾙﾎﾟｲﾝﾀ
		int pos = Utility.byte2int_l(packdata, PACKSF2_HEADSIZE + 12) + PACKSF2_HEADSIZE;

		// ｻｲｽﾞﾃｰﾌﾞﾙがﾃﾞｰﾀ内に収まらない場合
		if (tbl_size < 0 || (long) tbl_size * 4 > (long) packdata.length - (PACKSF2_HEADSIZE + 16)) {
			// The size table starts at byte 32 with 4 bytes per entry; the check uses long
			// arithmetic so a huge count cannot overflow before the comparison.
			return false;
		}

		// 戻り値定義
		files = new String[tbl_size];
		// files is sized before any ChangeSecureData call, because the lazily built decode table
		// takes its seed from files.length, which must equal the writer's file_cnt.
		datas = new byte[tbl_size][];

		int ptable_pos = PACKSF2_HEADSIZE + 16;

		for (int i = 0; i < files.length; i++) {
			// ﾌｧｲﾙﾃﾞｰﾀｻｲｽﾞ
			int size = 0;
			if (decodeflg) {
				// In a permuted pack each size word is decoded before it is read as a
				// little-endian int.
				byte[] len = ChangeSecureData(packdata, ptable_pos, 4);
				size = Utility.byte2int_l(len, 0);
			} else {
				size =  Utility.byte2int_l(packdata, ptable_pos);
			}

			// ﾃﾞｰﾀ内容がﾃﾞｰﾀ内に収まらない場合
			if (size < 0 || pos < 0 || (long) size > (long) packdata.length - pos) {
				// A negative or oversized length clears the partly filled tables, so callers never
				// see a half-read pack.
				files = new String[0];
				datas = new byte[0][0];
				return false;
			}

			// 格納用領域の確保
			datas[i] = new byte[size];

			// ﾌｧｲﾙ名称の取得
			byte[] b_name = new byte[packdata.length - ptr_files];
			// The name buffer is sized to the bytes left after ptr_files, the most room a name
			// could take.
			int name_cnt = 0;

			// Names end at a zero byte; zero maps to zero under the permutation, so the terminator
			// can be tested before decoding.
			while (packdata[ptr_files] != 0x00) {

				if (decodeflg) {

					b_name[name_cnt] = ChangeSecureData(packdata[ptr_files]);

				} else {

					b_name[name_cnt] = packdata[ptr_files];
				}
				name_cnt++;

				ptr_files++;

				if (name_cnt >= b_name.length) {

					Debug.log("b_name buf over");

					break;
				}
			}

			files[i] =  new String(b_name, 0, name_cnt);

			// 復号化ﾌﾗｸﾞ
			if (decodeflg) {

				byte[] data = ChangeSecureData(packdata, pos, datas[i].length);
				System.arraycopy(data, 0, datas[i], 0, datas[i].length);

			} else {

				System.arraycopy(packdata, pos, datas[i], 0, datas[i].length);
			}

			// Steps past the terminator; ptable_pos and pos advance together, so the size, name
			// and data tables stay aligned by index.
			ptr_files++;
			ptable_pos = ptable_pos + 4;
			pos = pos + datas[i].length;
		}
		return true;
	}

	/**
	 * ﾌｧｲﾙ名称からﾃｰﾌﾞﾙｲﾝﾃﾞｯｸｽを返す
	 *
	 * @param name
	 * @return
	 */
	public final int getPackDataIndex(String name) {
		// Returns the first matching index or -1; name must be non-null because equals is called
		// on it.
		int ret = -1;
		for (int i = 0; i < files.length; i++) {
			if (name.equals(files[i])) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * ﾊﾟｯｸﾃﾞｰﾀ内のﾃﾞｰﾀを抜き出す
	 *
	 * @param name
	 *            ﾊﾟｯｸからﾃﾞｰﾀを取得するための名称
	 * @return 指定名称に対応したﾊﾟｯｸﾃﾞｰﾀが存在する場合はその内容、見つからない場合はnewされたゼロ長byte配列を返す
	 */
	public final byte[] getPackData(String name) {
		final int index = getPackDataIndex(name);
		if (index == -1) {
			// 見つからない場合はエラー処理はせず新しい配列を返す
			return new byte[0];
		} else {
			// Returns the stored array itself, so changes made by the caller show up in a later
			// PutFiles.
			return datas[index];
		}
	}

	/**
	 * ﾊﾟｯｸﾃﾞｰﾀ内のﾃﾞｰﾀを抜き出す
	 *
	 * @param fname
	 *            ﾊﾟｯｸからﾃﾞｰﾀを取得するための名称
	 * @return 指定した名称のﾊﾟｯｸﾃﾞｰﾀを文字列に変換して返す
	 */
	public final String getPackDataString(String fname) {
		// デフォルトエンコードにしとくか
		return new String(getPackData(fname));
	}

	/**
	 * ﾊﾟｯｸﾃﾞｰﾀ内のﾃﾞｰﾀを抜き出す
	 *
	 * @param fname
	 *            ﾊﾟｯｸからﾃﾞｰﾀを取得するための名称
	 * @return 指定した名称のﾊﾟｯｸﾃﾞｰﾀを整数に変換して返す
	 */
	public final int getPackDataInt(String fname) {
		// A missing entry or one shorter than 4 bytes gives -1 from byte2int_l, which cannot be
		// told apart from a stored -1.
		return Utility.byte2int_l(getPackData(fname));
	}

	public final long getPackDataLong(String fname) {
		String val = getPackDataString(fname);
		try {
			// Any parse failure returns -1, the same value as a stored -1.
			return Long.parseLong(val);
		} catch (Exception e) {
		}
		return -1L;
	}

	/**
	 * ﾊﾟｯｸﾃﾞｰﾀ内のﾃﾞｰﾀを抜き出す
	 *
	 * @param fname
	 *            ﾊﾟｯｸからﾃﾞｰﾀを取得するための名称
	 * @return 指定した名称のﾊﾟｯｸﾃﾞｰﾀを真偽値に変換して返す
	 */
	public final boolean getPackDataBool(String fname) {
		// 戻り値の判定を文字列で行う
		return Utility.equalBytes(getPackData(fname), BYTE_TRUE);
	}

	/**
	 * ﾊﾟｯｸのﾌｧｲﾙﾘｽﾄを取得
	 *
	 * @return
	 */
	public final String[] getFilelist() {
		String[] ret = new String[files.length];
		// Returns a copy of the name array, so callers cannot replace or reorder entries.
		System.arraycopy(files, 0, ret, 0, ret.length);
		return ret;
	}

	/**
	 * 自分の要素を他のPackSF2へコピーする
	 * @param target
	 */
	public final void copyTo(PackSF2 target) {
		// Only the outer arrays are cloned: the byte arrays inside are shared, so editing one
		// entry's bytes affects both packs, while a later addFile on either side does not.
		target.files = files.clone();
		target.datas = datas.clone();
	}

	/**
	 * 暗号化ﾃｰﾌﾞﾙ/ﾁｪﾝｼﾞﾃｰﾌﾞﾙの作成と変換
	 *
	 * @param src
	 */
	private final byte ChangeSecureData(byte src) {
		// Lazily builds the same permutation as naTable[0] in SecurityChange, mapping an encoded
		// byte back to its value, and keeps it until addFile or a new parse clears it.
		if(baTable == null) {
			// 変換テーブル
			baTable = new byte[256];

			int i;
			int cnt = files.length & 0x1f;
			byte b_cnt;

			if (cnt < 3) {

				b_cnt = (byte) (cnt + 10);

			} else {

				b_cnt = (byte) cnt;
			}

			// テーブル処理
			for (i = 0; i < 256; ++i) {
				// -1 marks a free slot; value 255 also becomes -1 as a byte, but it is placed on
				// the last pass, after which no free-slot test runs.
				baTable[i] = -1;
			}
			baTable[0] = 0;

			// 変換コードテーブルの作成
			int dat = 0;
			int bl_cnt;
			byte change;
			for (i = 1; i < 256; i++) {
				bl_cnt = b_cnt;
				while (bl_cnt > 0) {
					dat++;
					dat &= 0xff;
					if (baTable[dat] == -1) {
						bl_cnt--;
					}
				}
				change = (byte) (i & 0xff);
				baTable[dat] = change;
			}
		}

		// 引数の符号なし値に対応した変換データを返す
		int idx = src & 0x00FF;
		return baTable[idx];
	}

	/**
	 * 暗号／復号処理
	 * @param data
	 * @param offset
	 * @param size
	 * @return
	 */
	private final byte[] ChangeSecureData(byte[] data, int offset, int size) {
		// Decodes size bytes from offset into a new array; the source array is left as it was.
		byte[] changed = new byte[size];

		for (int i=0; i<size; ++i) {
			changed[i] = ChangeSecureData(data[offset + i]);
		}

		return changed;
	}

	/**
	 * デバッグ用：現在の情報を出力
	 */
	public final void debugInfo() {
		Debug.log("pack info------------------------");
		String[] files = getFilelist();
		for (int i = 0; i < files.length; ++i) {
			Debug.log(("file[" + i + "] ") + files[i]);
		}
		Debug.log("----------------------------------");
	}
}
