import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// in-memory text of the editor: receives the file as a DataSink
// and writes it back encoded in the current codepage
public final class TextEditor extends FileSource implements DataSink {
	public ByteArrayOutputStream outputBuffer = null;
	private int fileSizeLimit = 0;
	private int defaultCodepage;
	private FileSource source = null;
	public FileEntry currentFile = null;
	public StringBuffer text = null;
	public boolean modified = false;
	public TransferFilter encoder = null;

	/**
	 * The size limit is read from settings.maxFileSize and the default codepage from
	 * settings.defaultCodepage.
	 */
	public TextEditor(FileEntry entryRef, FileSource sourceRef, AppSettings settingsRef) {
		source = sourceRef;
		currentFile = entryRef;
		fileSizeLimit = settingsRef.maxFileSize;
		defaultCodepage = settingsRef.defaultCodepage;
	}

	public TextEditor(FileEntry entryRef, FileSource sourceRef, AppSettings settingsRef, StringBuffer contents) {
		this(entryRef, sourceRef, settingsRef);
		text = contents;
	}

	public final void setSource(FileEntry entryRef, FileSource sourceRef) {
		source = sourceRef;
		currentFile = entryRef;
	}

	/**
	 * A reversed or empty range returns "" before getChars, so only start < end reaches the
	 * buffer.
	 */
	public final String getTextRange(int start, int end) {
		if (start >= end) {
			return "";
		}
		char[] ch = new char[end - start];
		text.getChars(start, end, ch, 0);
		return new String(ch);
	}

	/**
	 * The insert goes at start, so contents takes the place of the removed range. modified is set
	 * on every call.
	 */
	public final StringBuffer replaceText(String contents, int start, int end) {
		try {
			text.delete(start, end);
			text.insert(start, contents);
		} catch (Exception e) {
		}
		modified = true;
		return text;
	}

	/**
	 * The filter is finished and flushed before toByteArray, so bytes it still holds reach
	 * outputBuffer and are decoded.
	 */
	public final void close2() throws FtpException {
		try {
			if (outputBuffer != null) {
				if (encoder != null) {
					encoder.finish();
					encoder.flush();
				}
				byte[] raw = outputBuffer.toByteArray();
				// The stream is dropped before decoding so its internal buffer and the decoded
				// text need not be held together.
				outputBuffer = null;
				System.gc();
				// The flag applies to one open only: the default codepage is used, becomes the
				// current one, and the flag is cleared.
				if (FtpMid.blDubleClick == false) {
					// use last selected codepage
					text = decodeText(raw, FtpMid.kodirowka);
				} else {
					// reset to the default codepage
					text = decodeText(raw, defaultCodepage);
					FtpMid.kodirowka = defaultCodepage;
					FtpMid.blDubleClick = false;
				}
				if (text == null) {
					throw new FtpException("Ошибка при открытии файла.\nПопробуйте еще раз.");
				}
				System.gc();
			}
		} catch (Exception e) {
			// The FtpException thrown above is also caught here, so every failure ends with this
			// message.
			throw new FtpException("Ошибка при открытии файла.\nУбедитесь что Вы открываете файл в правильной кодировке.");
		}
	}

	private StringBuffer decodeText(byte[] array, int codepage) {
		char[] ch;
		int i = 0;
		try {
			// ch starts with one char per byte. The loop only overwrites bytes outside 1..127, so
			// ASCII stays as decoded here.
			String latin = new String(array, 0, array.length, "ISO-8859-1"); // one char per byte, whatever the platform default
			ch = latin.toCharArray();
			try {
				if (codepage == 1) { // UTF-8
					return decodeUtf8(array);
				}
				if (codepage == 4) { // UTF-16
					return decodeUtf16(array);
				}
				// An empty file fails at array[0] and ends in the Exception branch with an empty
				// buffer.
				do {
					int zn2 = array[i];
					// Bytes are signed, so 0x80..0xFF arrive here as -128..-1.
					if (zn2 <= 0 || zn2 >= 128) {
						if (zn2 == '\n' || zn2 == '\r') { // LF or CR characters
							ch[i] = (char) zn2;
						} else {
							// '-' binds tighter than '|'. Byte 0xC0 gives 0x40 - 0x30 = 0x10, so
							// 0x410 ('А'). Byte 0xFF gives 0x44F ('я').
							char simv = (char) (0x400 | (zn2 & 0x007F) - 0x30);
							switch (codepage) {
								case 0: // Windows-1251
									if (zn2 == (byte) 0xB8) { // "yo"
										ch[i] = 'ё';
									} else {
										if (zn2 == (byte) 0xA8) { // "Yo"
											ch[i] = 'Ё';
										} else {
											ch[i] = simv;
										}
									}
									break;
								case 2: // KOI-8R
									if (zn2 == (byte) 0xA3) { // "yo"
										ch[i] = 'ё';
									} else { // "Yo"
										if (zn2 == (byte) 0xB3) {
											ch[i] = 'Ё';
										} else {
											// simv is worked out as for Windows-1251, found in
											// table A and swapped for the char at the same index
											// in table B. If it is not found, the default-decoded
											// char stays.
											for (int cond = 0; cond < cyrillicTableA.length; cond++) {
												if (simv == cyrillicTableA[cond]) {
													ch[i] = cyrillicTableB[cond];
													break;
												}
											}
										}
									}
									break;
								case 3: // ISO-8859-5
									if (zn2 == (byte) 0xF1) { // "yo"
										ch[i] = 'ё';
									} else if (zn2 == (byte) 0xA1) { // "Yo"
										ch[i] = 'Ё';
									} else {
										// Windows-1251 has other signs at 0xB0..0xBF, held at the
										// even places of table C.
										if (simv < 0x410) {
											simv = cyrillicTableC[(simv - 0x400) * 2];
										}
										for (int cond = 0; cond < cyrillicTableC.length; cond++) {
											if (simv == cyrillicTableC[cond]) {
												ch[i] = cyrillicTableA[cond];
												break;
											}
										}
									}
									break;
							}
						}
					}
					i++;
				} while (i < ch.length);
				return new StringBuffer(new String(ch));
			} catch (OutOfMemoryError outOfMemory) { // осталась половина текста, которую смогли раскодировать
				outOfMemory.printStackTrace();
				System.gc();
				FtpMid.blOutMemoty = true;
				// For example, 1000 decoded chars keep the first 500.
				int len = ch.length / 2;
				return new StringBuffer(new String(ch, 0, len));
			} catch (Exception e) {
				System.gc();
				e.printStackTrace();
				// Only an empty file is read as empty text; a cut sequence is an error (null).
				return array.length == 0 ? new StringBuffer("") : null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	// decodes UTF-8 up to 3 bytes per character, stops at the first invalid sequence
	private StringBuffer decodeUtf8(byte[] data) throws OutOfMemoryError {
		// Lead bytes 0x80..0xBF and 0xF0..0xFF also end decoding; text decoded so far is kept. For
		// example, C3 A9 gives (0x03*64)|0x29 = 0xE9.
		int length = data.length;
		int byteCount;
		byte firstByte;
		byte secondByte;

		StringBuffer buffer = new StringBuffer();
		byteCount = 0;

		label0: while (byteCount < length) {
			byte nextByte = data[byteCount++];
			switch ((nextByte & 0xff) / 16) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					buffer.append((char) nextByte);
					break;

				case 12:
				case 13:
					// A lead byte at the very end reads past the array. decodeText then catches
					// this and returns null.
					firstByte = data[byteCount++];
					if ((firstByte & 0xc0) != 128) {
						break label0;
					}
					buffer.append((char) ((nextByte & 0x1f) * 64 | firstByte & 0x3f));
					break;

				case 14:
					firstByte = data[byteCount++];
					secondByte = data[byteCount++];
					if ((secondByte & 0xc0) != 128 || (firstByte & 0xc0) != 128) {
						break label0;
					}
					buffer.append((char) ((nextByte & 0xf) * 4096 | (firstByte & 0x3f) * 64 | secondByte & 0x3f));
					break;

				default:
					break label0;
			}
		}

		return buffer;
	}

	// writes data to the output stream (DataSink)
	public final void write(byte[] data, int offset, int length) throws FileOperationException {
		// With a filter, bytes pass through the encoder, which open() pointed at outputBuffer.
		// open() must come first, or outputBuffer is null.
		try {
			if (encoder == null) {
				outputBuffer.write(data, offset, length);
			} else {
				encoder.write(data, offset, length);
			}
		} catch (Exception e) {
			// Dropping the buffer makes close2 skip decoding.
			outputBuffer = null;
			System.gc();
			throw new FileOperationException(e.getMessage());
		}
	}

	// block size of a transfer, at most 15 KB
	public final int available() {
		// save sizes its block from this value. For example, an encoder reporting 40000 gives
		// 15360.
		if (encoder != null) {
			int available = encoder.available();
			if (available < 15 * 1024) {
				return available;
			} else {
				return 15 * 1024;
			}
		}
		return 15 * 1024;
	}

	public final DataSink openOutputStream(FileEntry entry, boolean append, TransferFilter filter) throws FileOperationException, FtpException {
		try {
			currentFile = entry;
			FileEntry sourceFile = source.loadEntryInfo(entry, null);
			// Oversized files are rejected before the buffer is allocated.
			if (sourceFile.size > fileSizeLimit) {
				throw new FtpException("Файл слишком большой.\nИзмените настройки максимального размера файла");
			}
			// The buffer is sized to the file size plus 50 bytes.
			outputBuffer = new ByteArrayOutputStream((int) sourceFile.size + 50);
			encoder = filter;
			if (filter != null) {
				filter.setOutput(outputBuffer);
			}
			return this;
		} catch (IOException err) {
			err.printStackTrace();
			throw new FileOperationException(err.getMessage());
		}
	}

	// encodes the text in the current codepage and writes it to the target in blocks
	public final void copyFileTo(FileEntry entry, DataSink target, ProgressHandle progress, String filename, TransferFilter filter) throws FileOperationException, InterruptedException {
		// The codepage is read from FtpMid.kodirowka at save time. modified is cleared only after
		// every block is written.
		ByteArrayInputStream inputStream = null;
		long processedBytes = 0;
		try {
			String s = text.toString();
			if (FtpMid.kodirowka == 1) {
				inputStream = new ByteArrayInputStream(encodeUtf8(s));
			} else if (FtpMid.kodirowka == 4) {
				inputStream = new ByteArrayInputStream(encodeUtf16(s.toCharArray()));
			} else {
				inputStream = new ByteArrayInputStream(encodeToBytes(s));
			}
			System.gc();
			byte[] buffer = new byte[target.available()];
			int bytesRead;

			while ((bytesRead = inputStream.read(buffer)) != -1) {
				target.write(buffer, 0, bytesRead);
				processedBytes += bytesRead;
				progress.setCurrent(processedBytes);
			}
			modified = false;
		} catch (IOException err) {
			throw new FileOperationException(err.getMessage());
		} catch (FtpException err1) {
			err1.printStackTrace();
			throw new FileOperationException(err1.getMessage());
		}
		try {
			inputStream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Non-ASCII chars are reduced to their low byte plus 0xB0. 'А' U+0410 gives 0x10 + 0xB0 =
	 * 0xC0, and 'я' U+044F gives 0xFF.
	 */
	private byte[] encodeToBytes(String text) throws IOException {
		byte v;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(buffer);
		int oper = FtpMid.kodirowka;
		char[] chars = text.toCharArray();
		char ch;

		for (char c : chars) {
			ch = c;
			if (ch > 0 && ch < 128) { // ascii
				v = (byte) ch;
			} else if (ch == 'Ё') {
				switch (oper) {
					case 0:
						v = (byte) 0xA8; // Windows-1251 Yo
						break;
					case 2:
						v = (byte) 0xB3; // KOI8-R Yo
						break;
					default:
						v = (byte) 0xA1; // ISO-8859-5 Yo
						break;
				}
			} else if (ch == 'ё') {
				switch (oper) {
					case 0:
						v = (byte) 0xB8; // Windows-1251 yo
						break;
					case 2:
						v = (byte) 0xA3; // KOI8-r yo
						break;
					default:
						v = (byte) 0xF1; // ISO-8859-5 yo
						break;
				}
			} else {
				// For KOI8-R this is the reverse of the decode lookup. The char is swapped for table
				// A at the same index, then the same offset is applied.
				if (oper == 2) { // KOI8-R: take the letter at the same table position
					for (int cond = 0; cond < cyrillicTableB.length; cond++) {
						if (ch == cyrillicTableB[cond]) {
							ch = cyrillicTableA[cond];
							break;
						}
					}
				} else if (oper == 3) { // ISO-8859-5: 'А'..'я' lie 0x10 below their Windows-1251 places
					ch -= 0x10;
				}
				v = (byte) ((byte) ch + 0xB0); // cyrillic Windows-1251: starting point 0xB0
			}
			dataOut.write(v);
		}
		return buffer.toByteArray();
	}

	// decodes UTF-16 by its byte order mark and remembers the mark; null without a mark
	private StringBuffer decodeUtf16(byte[] encoded) {
		// The byte order mark takes the first two bytes. 6 bytes give 6/2 - 1 = 2 chars. The first
		// byte is kept in FtpMid.byteOrderMark so encodeUtf16 can repeat the order.
		int count = encoded.length;
		int quantity = encoded.length / 2 - 1;
		int i = 0;
		char[] buf2 = new char[quantity];
		int znach = -1;
		FtpMid.byteOrderMark = encoded[0];
		if (encoded[0] == -2) { // FE FF: big-endian
			for (i = 2; i < count; i++) {
				// The sign of encoded[i] only affects bits above 16, which the char cast drops.
				// Bytes 04 10 give 0x0410.
				int bigValue = (encoded[i] << 8) + (encoded[++i] & 0xff);
				buf2[++znach] = (char) bigValue;
			}
		} else if (encoded[0] == -1) { // FF FE: little-endian
			for (i = 2; i < count; i++) {
				int bigValue = (encoded[i] & 0xff) + (encoded[++i] << 8);
				buf2[++znach] = (char) bigValue;
			}
		} else {
			return null;
		}
		return new StringBuffer(new String(buf2));
	}

	// encodes UTF-16 with the byte order mark of the opened file
	private byte[] encodeUtf16(char[] m) throws FtpException {
		// The byte order comes from FtpMid.byteOrderMark, set by the last decodeUtf16; big-endian
		// when no file with a little-endian mark was read. For example, 'я' 0x044F is written 04 4F big-endian
		// or 4F 04 little-endian.
		int i = m.length * 2 + 2; // room for the byte order mark
		byte[] b = new byte[i];
		int q = 0;
		try {
			if (FtpMid.byteOrderMark != -1) { // FE FF: big-endian
				b[0] = (byte) 0xFE;
				b[1] = (byte) 0xFF;
				for (int norm = 2; norm < b.length; norm++) {
					int unitW = m[q] / 256;
					b[norm] = (byte) unitW;
					++norm;
					unitW = m[q] - (m[q] / 256) * 256;
					b[norm] = (byte) unitW;
					++q;
				}
			} else if (FtpMid.byteOrderMark == -1) { // FF FE: little-endian
				b[0] = (byte) 0xFF; // маркер последовательности двух байт
				b[1] = (byte) 0xFE; // маркер последовательности двух байт
				for (int norm = 2; norm < b.length; norm++) {
					int unitW = m[q] - (m[q] / 256) * 256;
					b[norm] = (byte) unitW;
					++norm;
					unitW = m[q] / 256;
					b[norm] = (byte) unitW;
					++q;
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
			throw new FtpException("Ошибка. Файл не сохранён.");
		}
		return b;
	}

	// encodes to UTF-8, skipping NUL characters
	private byte[] encodeUtf8(String s) {
		// Three bytes per char is the most any char needs here; the result is trimmed to count.
		// For example, 'я' 0x44F gives 0xC0|0x11 = D1 and 0x80|0x0F = 8F.
		char[] c = s.toCharArray();
		byte[] b = new byte[c.length * 3];
		int count = 0;
		for (int i = 0, len = c.length; i < len; i++) {
			char val = c[i];
			if ((val >= 0x0001) && (val <= 0x007F)) { // US-ASCII
				b[count++] = (byte) val;
			} else if (val == 0x0000) {
			} else if (val > 0x07FF) {
				b[count++] = (byte) (0xE0 | ((val >> 12) & 0x0F));
				b[count++] = (byte) (0x80 | ((val >> 6) & 0x3F));
				b[count++] = (byte) (0x80 | ((val >> 0) & 0x3F));
			} else {
				b[count++] = (byte) (0xC0 | ((val >> 6) & 0x1F));
				b[count++] = (byte) (0x80 | ((val >> 0) & 0x3F));
			}
		}
		byte[] b1 = new byte[count];
		for (int i = 0; i < b1.length; i++) {
			b1[i] = b[i];
		}
		return b1;
	}

	public final boolean exists(FileEntry entry) { // accepts nothing
		return false;
	}

	public final void createDirectory(String name) throws FtpException, FileOperationException { // do nothing
	}

	public final void changeDirectory(String subdir, boolean recursive) throws FtpException, FileOperationException { // do nothing
	}

	public final void deleteFile(FileEntry entry) throws FtpException, FileOperationException { // do nothing
	}

	public final FileEntry[] listFiles(boolean force, boolean showHidden) throws FtpException, FileOperationException {
		return null;
	}

	public final FileEntry loadEntryInfo(FileEntry entry, String dir) {
		// dir is ignored; the lookup always goes to the wrapped source.
		return source.loadEntryInfo(entry, null);
	}

	public final void setLabel(FileEntry entry, String label) throws FtpException, FileOperationException { // do nothing
	}

	public final void renameFile(FileEntry entry, String name) throws FtpException, FileOperationException { // do nothing
	}

	public final void setAttributes(FileEntry entry) throws FtpException, FileOperationException { // do nothing
	}

	public final void setMode(byte b) { // do nothing
	}

	public final void closeConnection() {
		outputBuffer = null;
		text = null;
		encoder = null;
	}

	public final String getLabel() {
		return "TextEditor";
	}

	public final String getCurrentPath() {
		return null;
	}

	// Cyrillic alphabet, upper and lower case pairs
	private char[] cyrillicTableA = new char[] {
			'А', 'а', 'Б', 'б', 'В', 'в', 'Г', 'г',
			'Д', 'д', 'Е', 'е', 'Ж', 'ж', 'З', 'з',
			'И', 'и', 'Й', 'й', 'К', 'к', 'Л', 'л',
			'М', 'м', 'Н', 'н', 'О', 'о', 'П', 'п',
			'Р', 'р', 'С', 'с', 'Т', 'т', 'У', 'у',
			'Ф', 'ф', 'Х', 'х', 'Ц', 'ц', 'Ч', 'ч',
			'Ш', 'ш', 'Щ', 'щ', 'Ъ', 'ъ', 'Ы', 'ы',
			'Ь', 'ь', 'Э', 'э', 'Ю', 'ю', 'Я', 'я',
	};

	// KOI-8R
	private char[] cyrillicTableB = new char[] {
			'ю', 'Ю', 'а', 'А', 'б', 'Б', 'ц', 'Ц',
			'д', 'Д', 'е', 'Е', 'ф', 'Ф', 'г', 'Г', 'х', 'Х',
			'и', 'И', 'й', 'Й', 'к', 'К', 'л', 'Л', 'м', 'М',
			'н', 'Н', 'о', 'О', 'п', 'П', 'я', 'Я', 'р', 'Р',
			'с', 'С', 'т', 'Т', 'у', 'У', 'ж', 'Ж', 'в', 'В',
			'ь', 'Ь', 'ы', 'Ы', 'з', 'З', 'ш', 'Ш', 'э', 'Э',
			'щ', 'Щ', 'ч', 'Ч', 'ъ', 'Ъ',
	};
	// ISO 8859
	private char[] cyrillicTableC = new char[] {
			'°', 'Р', '±', 'С', '\u0406', 'Т', '\u0456', 'У',
			'\u0491', 'Ф', '\u00b5', 'Х', '\u00b6', 'Ц', '\u00b7', 'Ч',
			'ё', 'Ш', '№', 'Щ', '\u0454', 'Ъ', '»', 'Ы',
			'\u0458', 'Ь', '\u0405', 'Э', '\u0455', 'Ю', '\u0457', 'Я',
			'А', 'а', 'Б', 'б', 'В', 'в', 'Г', 'г',
			'Д', 'д', 'Е', 'е', 'Ж', 'ж', 'З', 'з',
			'И', 'и', 'Й', 'й', 'К', 'к', 'Л', 'л',
			'М', 'м', 'Н', 'н', 'О', 'о', 'П', 'п',
	};
}
