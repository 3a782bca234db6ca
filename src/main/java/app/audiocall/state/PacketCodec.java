/*
 * Converts between the raw byte packets of a call protocol and Android Bundles of named fields, in
 * both directions. The two-argument constructor parses a received buffer: it reads the 4-byte type
 * code, branches on it, decrypts the encrypted block where the type has one, and fills the bundle
 * with fields and a SUM_CORRECT flag. The three-argument constructor does the reverse, reading
 * fields from a bundle into a new byte array with the encrypted block and a trailing checksum.
 * Each checksum is the low 8 bits of the sum of every other byte in the packet. Any failure in
 * either direction surfaces as InvalidParameterException.
 */
package app.audiocall.state;

import android.os.Bundle;

import app.logger.Logger;

import java.security.InvalidParameterException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Класс работы с пакетом
 *
 * Смещения байтов (с нуля). Первые 4 байта - магическое число (код пакета),
 * контрольная сумма - сумма всех остальных байтов пакета.

 LOGIN (входящий):
 0 - 3   - код пакета
 4 - 8   - логин
 9 - 24  - пароль
 25 - 28 - токен
 29 - 32 - адрес отправителя
 33 - 34 - порт отправителя
 35      - контрольная сумма пакета

 LOGIN (исходящий, 16 байт):
 0 - 3   - код пакета
 4 -     - логин
 9 -     - токен
 15      - контрольная сумма пакета

 HASH:
 0 - 3   - код пакета
 4 - 7   - токен
 8 - 11  - соль хеша
 12      - контрольная сумма пакета

 RESULT:
 0 - 3   - код пакета
 4 - 7   - токен
 8       - результат
 9 - 12  - токен сессии
 31      - контрольная сумма пакета

 PASSWORD:
 0 - 3   - код пакета
 4 -     - токен
 8 -     - дайджест пароля
 40      - контрольная сумма пакета

 SESSION:
 0 - 3   - код пакета
 4 - 7   - токен сессии
 8       - контрольная сумма пакета

 SEND (шифруется блок с 8 байта):
 0 - 3   - код пакета
 4 - 7   - токен сессии
 8       - результат
 9       - количество частей
 10      - номер части
 11 - 12 - ИД сообщения
 13      - кому адресовано
 14 -    - номер квартиры
 40      - контрольная сумма

 TEXT MESSAGE (шифруется блок 8 - 151):
 0 - 3   - код пакета
 4 - 7   - токен сессии
 8       - тип текста
 9       - количество частей
 10      - номер части
 11 - 12 - ИД сообщения
 13      - кто отправил
 14 - 15 - номер квартиры
 16 - 143 - текст сообщения
 152     - контрольная сумма пакета

 DOOR (шифруется блок 8 - 23):
 0 - 3   - код пакета
 4 - 7   - токен сессии
 8       - флаги (бит 2 - сброс, бит 1 - дверь открыта, бит 0 - трубка)
 9 - 10  - номер кадра
 24      - контрольная сумма пакета

 AUDIO DATA (шифруется блок 8 - 151):
 0 - 3   - код пакета
 4 - 7   - токен сессии
 8       - флаги (бит 2 - дверь открыта, бит 1 - разговор, бит 0 - трубка)
 9       - битрейт
 10      - номер пакета
 11 - 138 - аудио данные 128 байт
 152     - контрольная сумма пакета
 */
public class PacketCodec {

    // массивы магических чисел для входов и выходов
    public final static byte[] MAGIC_LOGIN = {(byte) 0x01, (byte) 0x23, (byte) 0x45, (byte) 0x67};
    /**
     * Each array holds exactly 4 bytes and is matched with Arrays.equals against bytes 0..3 of a
     * packet, so each type code must differ from all the others for the branches to stay
     * exclusive.
     */
    public final static byte[] MAGIC_RESULT = {(byte) 0x32, (byte) 0x10, (byte) 0x76, (byte) 0x54};
    public final static byte[] MAGIC_HASH = { (byte) 0xAF, (byte) 0x10, (byte) 0xED, (byte) 0x54};
    public final static byte[] MAGIC_PASSWORD = {(byte) 0xFA, (byte) 0x10, (byte) 0xDE, (byte) 0x54};
    public final static byte[] MAGIC_SESSION = {(byte) 0x2A, (byte) 0xBC, (byte) 0x11, (byte) 0x22};
    public final static byte[] MAGIC_AUDIO = {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x98};
    public final static byte[] MAGIC_DOOR = {(byte) 0x78, (byte) 0x34, (byte) 0x33, (byte) 0x44};
    public final static byte[] MAGIC_TEXT = {(byte) 0xDA, (byte) 0xC0, (byte) 0x5A, (byte) 0x6B};
    public final static byte[] MAGIC_SEND = {(byte) 0x0C, (byte) 0xAD, (byte) 0xB6, (byte) 0xA5};

    /**
     * When parsing, this is the caller's buffer itself, not a copy. When building, it is a new
     * array whose length is fixed by the packet type.
     */
    public byte[] data;
    /**
     * When parsing, a new bundle is created here. When building, it is the caller's bundle, left
     * unchanged.
     */
    public Bundle bundle;

    // конструктор, принимающий данные и строющий бандл
    public PacketCodec(byte[] buffer, Cipher cipher) {
        // The type branches are separate ifs, not else-ifs, but only one can match because the
        // codes differ. An unknown code leaves a bundle holding only MAGIC_NUMBER.
        try {
            // получаем данные на вход
            data = buffer;
            // магическое число
            byte[] magic_number = new byte[4];
            // A buffer shorter than 4 bytes fails here with an index error, which the catch below
            // rethrows as InvalidParameterException.
            System.arraycopy(data, 0, magic_number, 0, 4);
            // кладем таг
            bundle = new Bundle();
            // MAGIC_NUMBER is stored first so callers can tell the packet type even when no branch
            // matches.
            bundle.putByteArray("MAGIC_NUMBER", magic_number);
            // разбираем по разным типам
            // RESULT
            if (Arrays.equals(magic_number, MAGIC_RESULT)) {
                byte[] token = new byte[4];
                byte[] session_token = new byte[4];
                System.arraycopy(data, 4, token, 0, 4);

                byte result = data[8];
                System.arraycopy(data, 9, session_token, 0, 4);
                // The checksum sits at 31, so a RESULT packet must be 32 bytes long. Bytes 13..30
                // are not read.
                byte c_sum = data[31];
                bundle.putByteArray("TOKEN", token);
                bundle.putByte("RESULT", result);
                bundle.putByteArray("SESSION_TOKEN", session_token);
                bundle.putByte("CONTROL_SUM", c_sum);
                byte sum = 0;
                // The loop sums every byte of the buffer, checksum included, with byte overflow
                // wrapping modulo 256. The checksum is then subtracted back out. For example, if
                // the other bytes add up to 300, the byte sum wraps to 44, and a stored checksum
                // of 44 matches. Any trailing bytes past the checksum also count, so the buffer
                // must be exactly the packet's length.
                for (byte b : data) {
                    sum += b;
                }
                byte controlSum = (byte) (sum - data[31]);
                bundle.putBoolean("SUM_CORRECT", controlSum == c_sum);
            }
            // HASH
            if (Arrays.equals(magic_number, MAGIC_HASH)) {
                byte[] token = new byte[4];
                byte[] hash_salt = new byte[4];
                System.arraycopy(data, 4, token, 0, 4);

                System.arraycopy(data, 8, hash_salt, 0, 4);
                // For HASH, only the SUM_CORRECT flag is stored, not the raw checksum byte.
                byte c_sum = data[12];
                bundle.putByteArray("TOKEN", token);
                bundle.putByteArray("HASH_SALT", hash_salt);
                byte sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                byte controlSum = (byte) (sum - data[12]);
                bundle.putBoolean("SUM_CORRECT", controlSum == c_sum);
            }
            // LOGIN
            if (Arrays.equals(magic_number, MAGIC_LOGIN)) {
                // The field widths follow the incoming LOGIN layout: a 5-byte login, a 16-byte
                // password, a 4-byte token, a 4-byte IPv4 address and a 2-byte port, with the
                // checksum at 35.
                byte[] login = new byte[5];
                byte[] password = new byte[16];
                byte[] sender_ip = new byte[4];
                byte[] token = new byte[4];
                byte[] port = new byte[2];
                System.arraycopy(data, 4, login, 0, 5);

                System.arraycopy(data, 9, password, 0, 16);

                System.arraycopy(data, 25, token, 0, 4);

                System.arraycopy(data, 29, sender_ip, 0, 4);

                System.arraycopy(data, 33, port, 0, 2);
                // PORT
                int port_value = 0;
                port_value |= port[0] & 0xFF;
                port_value = port_value << 8;
                port_value |= port[1] & 0xFF;
                byte c_sum = data[35];
                // new String uses the platform default charset. trim strips leading and trailing
                // characters up to U+0020, which removes zero or space padding.
                bundle.putString("LOGIN", new String(login).trim());
                bundle.putString("PASSWORD", new String(password).trim());
                bundle.putByteArray("SENDER_IP", sender_ip);
                bundle.putInt("PORT", port_value);
                bundle.putByte("CONTROL_SUM", c_sum);
                bundle.putByteArray("TOKEN", token);
                byte sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                byte controlSum = (byte) (sum - data[35]);
                bundle.putBoolean("SUM_CORRECT", controlSum == c_sum);
            }
            // SESSION
            if (Arrays.equals(magic_number, MAGIC_SESSION)) {
                byte[] session = new byte[4];
                // SESSION is 9 bytes long: a 4-byte token and the checksum at 8.
                byte c_sum = this.data[8];
                Arrays.fill(session, (byte) 0x00);
                System.arraycopy(data, 4, session, 0, 4);

                byte total = 0;
                for (byte b : this.data) {
                    total += b;
                }
                byte sum = (byte) (total - this.data[8]);
                bundle.putByteArray("SESSION_TOKEN", session);
                bundle.putBoolean("SUM_CORRECT", sum == c_sum);
            }
            // TEXT MESSAGE
            if (Arrays.equals(magic_number, MAGIC_TEXT)) {
                byte[] session_id = new byte[4]; // SESSION
                byte[] message_id = new byte[2]; // ИД сообщения
                byte[] aprt_number = new byte[2]; // номер квартиры
                Arrays.fill(session_id, (byte) 0x00);
                Arrays.fill(message_id, (byte) 0x00);
                Arrays.fill(aprt_number, (byte) 0x00);
                System.arraycopy(this.data, 4, session_id, 0, 4);

                // Bytes 8..151 (144 bytes) form the encrypted region. The size is a whole number
                // of 16-byte blocks, as a no-padding block cipher such as Session's
                // AES/CBC/NoPadding requires.
                byte[] crypt_bloc = new byte[144];
                System.arraycopy(this.data, 8, crypt_bloc, 0, 144);
                // The cipher must already be initialised for decryption. The offsets below are
                // relative to the decrypted block, so its byte 0 corresponds to packet byte 8.
                byte[] decrypt_block = cipher.doFinal(crypt_bloc);

                byte text_type = decrypt_block[0]; // тип текста
                byte full = decrypt_block[1]; // количество частей
                byte part = decrypt_block[2]; // номер части
                System.arraycopy(decrypt_block, 3, message_id, 0, 2); // ИД сообщения
                byte to = decrypt_block[5]; // кто отправил
                System.arraycopy(decrypt_block, 6, aprt_number, 0, 2); // номер квартиры

                byte[] text_block = new byte[128];
                Arrays.fill(text_block, (byte) 0x00);
                // The text occupies decrypted bytes 8..135 (packet bytes 16..143) and is kept as
                // raw bytes, zero padding included.
                System.arraycopy(decrypt_block, 8, text_block, 0, 128); // текст

                // This builds a big-endian 16-bit id, so bytes 0x01 0x02 give 258. The masks keep
                // the result in the range 0..65535.
                int message_id_value = 0;
                message_id_value |= message_id[0] & 0xFF;
                message_id_value = message_id_value << 8 & 0xFFFF;
                message_id_value |= message_id[1] & 0xFF;
                message_id_value = message_id_value & 0x0000FFFF;

                // Unlike the fields above, the checksum is read from the plain packet, outside the
                // encrypted region, and covers the encrypted bytes as they were received.
                byte c_sum = this.data[152];
                byte sum = 0;
                for (byte b : this.data) {
                    sum += b;
                }
                byte controlSum = (byte) (sum - this.data[152]);
                bundle.putByteArray("SESSION_TOKEN", session_id);
                bundle.putByte("TYPE", text_type);
                bundle.putByte("PARTS", full);
                bundle.putByte("PART", part);
                bundle.putInt("MSG_ID", message_id_value);
                bundle.putByte("FROM_WHO", to);
                bundle.putByteArray("APARTMENT_NUMBER", aprt_number);
                bundle.putByteArray("TEXT", text_block);
                bundle.putByte("CONTROL_SUM", c_sum);
                bundle.putBoolean("SUM_CORRECT", controlSum == c_sum);
            }
            // DOOR
            if (Arrays.equals(magic_number, MAGIC_DOOR)) {
                byte[] session_id = new byte[4];
                System.arraycopy(this.data, 4, session_id, 0, 4);

                // DOOR encrypts one 16-byte block at packet bytes 8..23, with the checksum at 24.
                byte[] crypt_bloc = new byte[16];
                System.arraycopy(this.data, 8, crypt_bloc, 0, 16);
                byte[] decrypt_block = cipher.doFinal(crypt_bloc);

                byte flags = decrypt_block[0];
                // Flag bits: 2 is dismiss, 1 is door open, 0 is handset. For example, flags 0x05
                // gives dismiss and handset set, with the door closed.
                boolean isDisMiss = (flags >> 2 & 0x01) == 0x01; // флаг "cброса"
                boolean isOpen = (flags >> 1 & 0x01) == 0x01; // флаг открытия двери
                boolean isCall = (flags & 0x01) == 0x01; // флаг трубки
                int frame_number = 0;
                // The frame number is big-endian in decrypted bytes 1..2 and is stored under the
                // key IMAGE_NUMBER.
                frame_number |= decrypt_block[1] & 0xFF;
                frame_number = frame_number << 8 & 0xFFFF;
                frame_number |= decrypt_block[2] & 0xFF;
                frame_number = frame_number & 0x000FFFF;
                byte c_sum = this.data[24];
                byte sum = 0;
                for (byte b : this.data) {
                    sum += b;
                }
                byte controlSum = (byte) (sum - this.data[24]);
                // Of all the packet types, only DOOR logs a checksum mismatch. Either way it still
                // fills the bundle and reports the result through SUM_CORRECT.
                if (controlSum != c_sum)
                    Logger.instance.log("PacketHelper", "Checksum = " + (int) controlSum
                            + " PacketHelper checksum = " + (int) c_sum
                            , Logger.Importance.HIGH, false);
                bundle.putBoolean("SUM_CORRECT", controlSum == c_sum);
                bundle.putByteArray("SESSION_TOKEN", session_id);
                bundle.putBoolean("HANDSET", isCall);
                bundle.putBoolean("DOOR_OPENED", isOpen);
                bundle.putBoolean("DISMISS", isDisMiss);
                bundle.putInt("IMAGE_NUMBER", frame_number);
            }
            // AUDIO DATA
            if (Arrays.equals(magic_number, MAGIC_AUDIO)) {
                byte[] session_id = new byte[4]; // SESSION
                byte[] audio_block = new byte[128];
                System.arraycopy(this.data, 4, session_id, 0, 4);
                byte[] crypt_bloc = new byte[144];
                System.arraycopy(this.data, 8, crypt_bloc, 0, 144);
                byte[] decrypt_block = cipher.doFinal(crypt_bloc);
                // In AUDIO the flag bits differ from DOOR: bit 2 is door open, bit 1 is an active
                // dialog, bit 0 is handset.
                byte flags = decrypt_block[0];
                byte bpsx = decrypt_block[1];
                byte num = decrypt_block[2];
                // The 128 audio bytes are decrypted bytes 3..130 (packet bytes 11..138). Decrypted
                // bytes 131..143 are not read.
                System.arraycopy(decrypt_block, 3, audio_block, 0, 128);
                byte c_sum = this.data[152];
                byte sum = 0;
                for (byte b : this.data) {
                    sum += b;
                }
                byte controlSum = (byte) (sum - this.data[152]);
                bundle.putBoolean("SUM_CORRECT", controlSum == c_sum);
                boolean isOpen = (flags >> 2 & 0x01) == 0x01; // флаг открытия двери
                boolean isActive = (flags >> 1 & 0x01) == 0x01; // флаг активации разговора
                boolean isHandset = (flags & 0x01) == 0x01; // режим трубки
                bundle.putByteArray("SESSION_TOKEN", session_id);
                bundle.putBoolean("DOOR_OPENED", isOpen);
                bundle.putBoolean("DIALOG", isActive);
                bundle.putBoolean("HANDSET", isHandset);
                bundle.putByte("BPSX", bpsx);
                bundle.putByte("NUMBER", num);
                bundle.putByteArray("AUDIO_DATA", audio_block);
            }

        } catch (Exception e) {
            // Only the text of the original exception is carried over, not the exception itself as
            // a cause. This covers short buffers, cipher errors and any other failure.
            throw new InvalidParameterException(e.toString());
        }
    }

    // конструктор, принимающий данные и строющий массив
    public PacketCodec(byte[] bundle_magic_number, Bundle response, Cipher cipher) {
        // получаем данные
        bundle = response;
        // Each branch allocates data at the exact packet length and fills fields at fixed offsets.
        // The checksum byte is still zero when the sum loop runs, so the sum equals the total of
        // every other byte. If no code matches, data stays null.
        try {
            // LOGIN
            if (Arrays.equals(bundle_magic_number, MAGIC_LOGIN)) {
                // собираем пакет
                data = new byte[16];
                Arrays.fill(data, (byte) 0);
                // A missing LOGIN key gives null here, which ends as InvalidParameterException.
                // getBytes uses the platform default charset.
                String padded_login = response.getString("LOGIN");
                byte[] login = padded_login.getBytes();
                byte[] token = response.getByteArray("TOKEN");
                byte sum = 0;
                System.arraycopy(MAGIC_LOGIN, 0, data, 0, 4);
                // The login must fit in 5 bytes (offsets 4..8) and the token in 6 (offsets 9..14).
                // Anything longer overruns the checksum slot or the array and throws.
                System.arraycopy(login, 0, data, 4, login.length);
                System.arraycopy(token, 0, data, 9, token.length);
                for (byte b : data) {
                    sum += b;
                }
                data[15] = sum;
            }
            // PASSWORD
            if (Arrays.equals(bundle_magic_number, MAGIC_PASSWORD)) {
                // собираем пакет
                data = new byte[41];
                Arrays.fill(data, (byte) 0);
                // Despite the variable name, this is the TOKEN value. It must be at most 4 bytes,
                // and the digest at most 32, to fit before the checksum at 40.
                byte[] hash = response.getByteArray("TOKEN");
                byte[] password = response.getByteArray("PASSWORD_DIGEST");
                byte sum = 0;
                System.arraycopy(MAGIC_PASSWORD, 0, data, 0, 4);
                System.arraycopy(hash, 0, data, 4, hash.length);
                System.arraycopy(password, 0, data, 8, password.length);
                for (byte b : data) {
                    sum += b;
                }
                data[40] = sum;
            }
            // RESULT
            if (Arrays.equals(bundle_magic_number, MAGIC_RESULT)) {
                byte[] token = bundle.getByteArray("TOKEN");
                byte result = bundle.getByte("RESULT");
                byte[] session_token = bundle.getByteArray("SESSION_TOKEN");
                // собираем пакет
                data = new byte[32];
                Arrays.fill(data, (byte) 0);
                System.arraycopy(MAGIC_RESULT, 0, data, 0, 4);
                // Exactly 4 bytes are copied from each token, so tokens shorter than 4 bytes
                // throw. Bytes 13..30 stay zero.
                System.arraycopy(token, 0, data, 4, 4);
                data[8] = result;
                System.arraycopy(session_token, 0, data, 9, 4);
                byte sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                data[31] = sum;
            }
            // SESSION
            if (Arrays.equals(bundle_magic_number, MAGIC_SESSION)) {
                byte[] session = bundle.getByteArray("SESSION_TOKEN");
                // собираем пакет
                data = new byte[9];
                Arrays.fill(data, (byte) 0);
                System.arraycopy(MAGIC_SESSION, 0, data, 0, 4);
                // The session token must have at least 4 bytes.
                System.arraycopy(session, 0, data, 4, 4);
                byte sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                data[8] = sum;
            }
            // SEND
            if (Arrays.equals(bundle_magic_number, MAGIC_SEND)) {
                // поля
                byte[] session = bundle.getByteArray("SESSION_TOKEN");
                byte result = bundle.getByte("RESULT");
                byte parts = bundle.getByte("PARTS");
                byte part = bundle.getByte("PART");
                int message_id = bundle.getInt("MSG_ID");
                byte[] message_id_bytes = new byte[2];
                // SEND reads the recipient from the key FOR_WHO, whereas TEXT packets use
                // FROM_WHO.
                byte to_who = bundle.getByte("FOR_WHO");
                byte[] aprt_number = bundle.getByteArray("APARTMENT_NUMBER");
                // крипто блок
                byte[] crypt_block = new byte[32];
                Arrays.fill(crypt_block, (byte) 0x00);
                // The message id is written big-endian, so 258 becomes 0x01 0x02. Bits above 16
                // are dropped.
                message_id_bytes[0] = (byte) (message_id >> 8 & 0xFF);
                message_id_bytes[1] = (byte) (message_id & 0xFF);
                crypt_block[0] = result;
                crypt_block[1] = parts;
                crypt_block[2] = part;
                System.arraycopy(message_id_bytes, 0, crypt_block, 3, 2);
                crypt_block[5] = to_who;
                System.arraycopy(aprt_number, 0, crypt_block, 6, aprt_number.length);
                // пакет
                data = new byte[41];
                Arrays.fill(data, (byte) 0x00);
                System.arraycopy(bundle_magic_number, 0, data, 0, bundle_magic_number.length);
                System.arraycopy(session, 0, data, 4, session.length);
                // The cipher must already be initialised for encryption. Its 32-byte output fills
                // packet bytes 8..39, just before the checksum at 40.
                byte[] crypted_bundle = cipher.doFinal(crypt_block);
                System.arraycopy(crypted_bundle, 0, data, 8, crypted_bundle.length);
                byte sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                data[40] = sum;
            }
            // TEXT MESSAGE
            if (Arrays.equals(bundle_magic_number, MAGIC_TEXT)) {
                // собираем пакет
                data = new byte[153];
                Arrays.fill(data, (byte) 0);
                // поля
                byte[] session = bundle.getByteArray("SESSION_TOKEN");
                byte text_type = bundle.getByte("TYPE");
                byte parts = bundle.getByte("PARTS");
                byte part = bundle.getByte("PART");
                int message_id = bundle.getInt("MSG_ID");
                byte from_who = bundle.getByte("FROM_WHO");
                byte[] aprt_number = bundle.getByteArray("APARTMENT_NUMBER");
                byte[] text = bundle.getByteArray("TEXT");
                // крипто блок
                byte[] crypt_block = new byte[144];
                crypt_block[0] = text_type;
                crypt_block[1] = parts;
                crypt_block[2] = part;
                crypt_block[3] = (byte) (message_id >> 8 & 0xFF);
                crypt_block[4] = (byte) (message_id & 0xFF);
                crypt_block[5] = from_who;
                System.arraycopy(aprt_number, 0, crypt_block, 6, aprt_number.length);
                System.arraycopy(text, 0, crypt_block, 8, text.length);
                System.arraycopy(bundle_magic_number, 0, data, 0, bundle_magic_number.length);
                System.arraycopy(session, 0, data, 4, session.length);
                byte[] crypted_bundle = cipher.doFinal(crypt_block);
                // The 144-byte ciphertext fills packet bytes 8..151, which leaves index 152 for
                // the checksum.
                System.arraycopy(crypted_bundle, 0, data, 8, crypted_bundle.length);
                byte sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                data[152] = sum;
            }
            // DOOR
            if (Arrays.equals(bundle_magic_number, MAGIC_DOOR)) {
                // собираем пакет
                data = new byte[25];
                Arrays.fill(data, (byte) 0);
                byte[] session_token = bundle.getByteArray("SESSION_TOKEN");
                boolean handset = bundle.getBoolean("HANDSET", false);
                boolean open_door = bundle.getBoolean("DOOR_OPENED", false);
                boolean dismiss = bundle.getBoolean("DISMISS", false);
                int image_number = bundle.getInt("IMAGE_NUMBER", 0);
                // Each shift moves the earlier flags up one bit, so dismiss ends at bit 2, door
                // open at bit 1 and handset at bit 0. For example, dismiss=true, open=false,
                // handset=true gives 0b101 = 5.
                byte flags = 0x00;
                flags |= dismiss ? 1 : 0;
                flags = (byte) (flags << 1);
                flags |= open_door ? 1 : 0;
                flags = (byte) (flags << 1);
                flags |= handset ? 1 : 0;
                byte[] crypt_block = new byte[16];
                crypt_block[0] = flags;
                // Only the low 16 bits of the image number are sent, high byte first. For example,
                // 300 becomes 0x01 0x2C.
                crypt_block[1] = (byte) (image_number >> 8 & 0xFF);
                crypt_block[2] = (byte) (image_number & 0xFF);
                System.arraycopy(bundle_magic_number, 0, data, 0, bundle_magic_number.length);
                System.arraycopy(session_token, 0, data, 4, session_token.length);
                // The 16-byte block is encrypted whole, and the ciphertext fills packet bytes
                // 8..23.
                byte[] crypted_bundle = cipher.doFinal(crypt_block);
                System.arraycopy(crypted_bundle, 0, data, 8, crypted_bundle.length);
                byte sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                data[24] = sum;
            }

            // AUDIO
            if (Arrays.equals(bundle_magic_number, MAGIC_AUDIO)) {
                // собираем пакет
                data = new byte[153];
                Arrays.fill(data, (byte) 0);
                byte[] session_token = bundle.getByteArray("SESSION_TOKEN");
                boolean handset = bundle.getBoolean("HANDSET");
                boolean dialog = bundle.getBoolean("DIALOG");
                boolean open_door = bundle.getBoolean("DOOR_OPENED");
                byte flags = 0x00;
                // The flag order matches the AUDIO parse: door open ends at bit 2, dialog at bit 1
                // and handset at bit 0.
                flags |= open_door ? 1 : 0;
                flags = (byte) (flags << 1);
                flags |= dialog ? 1 : 0;
                flags = (byte) (flags << 1);
                flags |= handset ? 1 : 0;
                byte bp_sec = bundle.getByte("BPSX");
                byte number = bundle.getByte("NUMBER");
                byte[] audio_data = bundle.getByteArray("AUDIO_DATA");
                byte[] crypt_block = new byte[144];
                crypt_block[0] = flags;
                crypt_block[1] = bp_sec;
                crypt_block[2] = number;
                // The audio data goes at offset 3 and can be up to 141 bytes. The parser reads
                // back exactly 128.
                System.arraycopy(audio_data, 0, crypt_block, 3, audio_data.length);
                System.arraycopy(bundle_magic_number, 0, data, 0, bundle_magic_number.length);
                System.arraycopy(session_token, 0, data, 4, session_token.length);
                byte[] crypted_bundle = cipher.doFinal(crypt_block);
                System.arraycopy(crypted_bundle, 0, data, 8, crypted_bundle.length);
                byte sum = 0;
                for (byte b : data) {
                    sum += b;
                }
                data[152] = sum;
            }
        } catch (Exception e) {
            throw new InvalidParameterException(e.toString());
        }
    }
}
