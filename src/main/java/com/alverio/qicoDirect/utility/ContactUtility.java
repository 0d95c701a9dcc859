/*
 * Exports every contact in the device store as a vCard 3.0 file in the app cache directory and
 * fingerprints that file. buildContactInfo opens the file through the ContentResolver and lets
 * getContactsFromStore query each contact's data rows and write the cards. It then reopens the
 * file, takes its length and hands the stream to calcContactFileMd5. The uppercase 32-digit MD5,
 * the length, the file Uri and the modification time go into a ContactInfo. A null stream, an I/O
 * error, an empty file or a failed digest yields ContactInfo.EMPTY instead.
 */
package com.alverio.qicoDirect.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.alverio.qicoDirect.task.PscAddress;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ContactUtility {

    /**
     * Value InputStream.read returns at end of stream.
     */
    private static final int EOF_MARK = -1;

    public static ContactInfo buildContactInfo(final Context context, final String fileName) {
        final File dir = context.getCacheDir();
        final File file = new File(dir, fileName);
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = Uri.fromFile(file);
        // Mode "w" creates the file or truncates an earlier export of the same name. The stream is
        // closed by try-with-resources before file.length() runs, so the size and hash describe
        // the finished export.
        try (OutputStream os = resolver.openOutputStream(uri, "w")) {
            if (os == null)
                return ContactInfo.EMPTY;

            getContactsFromStore(context, os);

        } catch (IOException e) {
            Timber.e(e);
            return ContactInfo.EMPTY;
        }

        final long length = file.length();
        if (length <= 0L)
            return ContactInfo.EMPTY;

        try (InputStream is = resolver.openInputStream(uri)) {
            if (is == null)
                return ContactInfo.EMPTY;

            final String hashString = calcContactFileMd5(is, length);
            if (hashString.isEmpty())
                return ContactInfo.EMPTY;
            return new ContactInfo(hashString, true, length, uri, file.lastModified());
        } catch (IOException e) {
            Timber.e(e);
        }
        return ContactInfo.EMPTY;
    }

    /**
     * Runs one Data query per contact id, folds its rows into a PscAddress and builds one VCard
     * from it. The card list is written to os only after every cursor is closed.
     */
    private static void getContactsFromStore(final Context context, final OutputStream os) throws IOException {
        List<VCard> vCardList = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (cursor != null) {
            try {
                int columnIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
                    String id = cursor.getString(columnIdx);
                    // All data rows of this contact come back; DATA1 holds the value and DATA2 the
                    // type code used for postal addresses.
                    Cursor contactDataCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{
                                    ContactsContract.Data.CONTACT_ID,
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.Data.DATA1,
                                    ContactsContract.Data.DATA2
                            }, ContactsContract.Data.CONTACT_ID + "="+ id, null, null);
                    if (contactDataCursor != null) {
                        try {
                            int colIdType = contactDataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                            int colIdValue = contactDataCursor.getColumnIndex(ContactsContract.Data.DATA1);
                            int colIdKind = contactDataCursor.getColumnIndex(ContactsContract.Data.DATA2);
                            PscAddress address = new PscAddress();
                            // The new cursor starts before its first row, so moveToNext visits
                            // each row; every matching row calls its setter again.
                            while (contactDataCursor.moveToNext()) {
                                String type = contactDataCursor.getString(colIdType);
                                String value = contactDataCursor.getString(colIdValue);

                                // Substring tests match MIME types like
                                // vnd.android.cursor.item/name, .../email_v2, .../phone_v2 and
                                // .../postal-address_v2; other kinds, such as photos or notes, are
                                // skipped.
                                if (type.contains("/name")) {
                                    address.setName(value);
                                }
                                else if (type.contains("/email")) {
                                    address.setEmail(value);
                                }
                                else if (type.contains("/phone")) {
                                    address.setPhoneNumber(value);
                                }
                                else if (type.contains("/postal-address")) {
                                    // DATA1 is the whole address and DATA2 its kind: work, or
                                    // home for any other.
                                    if (contactDataCursor.getInt(colIdKind) == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
                                        address.setWorkAddress(value);
                                    } else {
                                        address.setHomeAddress(value);
                                    }
                                }
                            }

                            VCard vCard = new VCard();
                            vCard.setFormattedName(address.getName());

                            // Every number is tagged CELL whatever its DATA2 type was.
                            TelephoneType telephoneType = TelephoneType.CELL;
                            vCard.addTelephoneNumber(address.getPhoneNumber(), telephoneType);

                            vCard.addEmail(address.getEmail());

                            // Both addresses are always added, home first, even when one of them
                            // was never set.
                            Address vCardHomeAddress = new Address();
                            Address vCardWorkAddress = new Address();
                            vCardHomeAddress.setStreetAddress(address.getHomeAddress());
                            vCardWorkAddress.setStreetAddress(address.getWorkAddress());
                            vCard.addAddress(vCardHomeAddress);
                            vCard.addAddress(vCardWorkAddress);

                            vCardList.add(vCard);
                        }
                        finally {
                            contactDataCursor.close();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // An IOException from writing propagates to buildContactInfo, which logs it and returns
        // EMPTY.
        Ezvcard.write(vCardList).version(VCardVersion.V3_0).go(os);
    }

    /**
     * Reads at most fileLength bytes in 1 KB chunks into an MD5 digest and returns it as uppercase
     * hex, or returns an empty string when MD5 is unavailable or reading fails.
     */
    private static String calcContactFileMd5(final InputStream inputStream, final long fileLength) {
        if (fileLength <= 0L)
            return "";

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Timber.d(e);
            return "";
        }

        final byte[] buffer = new byte[1024];
        long remainLength = fileLength;
        try {
            while (remainLength > 0L) {
                // Each request is min(1024, remaining), so it always fits an int: with 1500 bytes
                // left it asks for 1024, then 476.
                final int len = inputStream.read(buffer, 0, MathUtility.toIntExact(Math.min(buffer.length, remainLength)));
                if (len == EOF_MARK)
                    break;

                // A zero-length read leaves remainLength as is and the loop reads again; an early
                // end of stream still yields the digest of what was read.
                if (len > 0) {
                    digest.update(buffer, 0, len);
                    remainLength -= len;
                }
            }
        } catch (IOException e) {
            Timber.d(e);
            return "";
        }
        // Signum 1 treats the 16 digest bytes as a positive number, so the hex has no minus sign.
        final BigInteger hash = new BigInteger(1, digest.digest());
        Timber.d("Contacts MD5 : %s length = %d", hash.toString(16).toUpperCase(), hash.toString(16).toUpperCase().length());
        // A length below 32 means leading zeros were dropped. A digest starting 0x0A gives "A…" of
        // 31 chars, which becomes "0A…" of 32.
        if(hash.toString(16).length() < 32){
            String modifyMD5 = String.format("%032x", hash);
            Timber.d("modify Contacts MD5 : %s length = %d", modifyMD5.toUpperCase(), modifyMD5.length());
            return modifyMD5.toUpperCase();
        }
        return hash.toString(16).toUpperCase();
    }
}
