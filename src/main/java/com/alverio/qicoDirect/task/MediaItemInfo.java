/*
 * Immutable, parcelable record of one media item: id, size, date taken, name, content Uri and a
 * PscApiFileType code. Static factories build it either from a UuidEntity or from ContactInfo. For
 * a photo or video, the Uri is made by appending the stored media id to the matching MediaStore
 * collection. A contact has no media id. EMPTY is the sentinel that the contact factory returns
 * when reading fails, so callers get an object rather than null.
 */
package com.alverio.qicoDirect.task;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.alverio.qicoDirect.R;
import com.alverio.qicoDirect.database.UuidEntity;
import com.alverio.qicoDirect.utility.ContactInfo;

import java.util.Objects;

import timber.log.Timber;

public class MediaItemInfo implements Parcelable {
    public static final String BUNDLE_KEY = "key_media_item_info";
    /**
     * Built by the no-argument constructor. Because equals compares every field, a parcelled copy
     * of EMPTY still equals it.
     */
    public static final MediaItemInfo EMPTY = new MediaItemInfo();

    private final long id;
    private final long size;
    private final long dateTaken;
    private final String name;
    private final Uri uri;
    private final int itemProtocolType;

    /**
     * Sentinel values are Long.MIN_VALUE for the numbers, an empty name, Uri.EMPTY, and
     * Integer.MAX_VALUE as type, which equals PscApiFileType.FILE_TYPE_OTHERS.
     */
    private MediaItemInfo() {
        id = Long.MIN_VALUE;
        size = Long.MIN_VALUE;
        dateTaken = Long.MIN_VALUE;
        name = "";
        uri = Uri.EMPTY;
        itemProtocolType = Integer.MAX_VALUE;
    }

    private MediaItemInfo(long id, long size, long dateTaken, String name, Uri uri, int itemProtocolType) {
        this.id = id;
        this.size = size;
        this.dateTaken = dateTaken;
        this.name = name;
        this.uri = uri;
        this.itemProtocolType = itemProtocolType;
    }

    /**
     * Used for items with no media store id, such as contacts, so id is fixed to Long.MIN_VALUE.
     */
    private MediaItemInfo(long size, long dateTaken, String name, Uri uri, int itemProtocolType) {
        this.id = Long.MIN_VALUE;
        this.size = size;
        this.dateTaken = dateTaken;
        this.name = name;
        this.uri = uri;
        this.itemProtocolType = itemProtocolType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every later field.
     */
    private MediaItemInfo(Parcel in) {
        id = in.readLong();
        size = in.readLong();
        dateTaken = in.readLong();
        name = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        itemProtocolType = in.readInt();
    }

    public static final Creator<MediaItemInfo> CREATOR = new Creator<MediaItemInfo>() {
        @Override
        public MediaItemInfo createFromParcel(Parcel in) {
            return new MediaItemInfo(in);
        }

        @Override
        public MediaItemInfo[] newArray(int size) {
            return new MediaItemInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * uri is written as a nested Parcelable, which is why the reader passes Uri's class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(size);
        dest.writeLong(dateTaken);
        dest.writeString(name);
        dest.writeParcelable(uri, flags);
        dest.writeInt(itemProtocolType);
    }

    public long getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public int getItemProtocolType() {
        return itemProtocolType;
    }

    /**
     * Value equality over all six fields. The exact-class check keeps a subclass instance unequal
     * to a plain one, and hashCode hashes the same six fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaItemInfo that = (MediaItemInfo) o;
        return (id == that.id &&
                size == that.size &&
                dateTaken == that.dateTaken &&
                itemProtocolType == that.itemProtocolType &&
                Objects.equals(name, that.name) &&
                Objects.equals(uri, that.uri));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, size, dateTaken, name, uri, itemProtocolType);
    }

    @Override
    public String toString() {
        return "MediaItemInfo{" +
                "id=" + id +
                ", size=" + size +
                ", dateTaken=" + dateTaken +
                ", name='" + name + '\'' +
                ", uri=" + uri +
                ", itemProtocolType=" + itemProtocolType +
                '}';
    }

    /**
     * Appends the media id to the external images collection, e.g. id 42 gives a Uri ending in
     * /images/media/42. Size, date and name are taken from the entity as stored.
     */
    public static MediaItemInfo loadPhotoMediaItemInfo(UuidEntity uuidEntity) {
        Uri itemUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uuidEntity.getMediaId());
        return new MediaItemInfo(
                uuidEntity.getMediaId(),
                uuidEntity.getSize(),
                uuidEntity.getDateTaken(),
                uuidEntity.getName(),
                itemUri,
                PscApiFileType.FILE_TYPE_PHOTO
        );
    }

    /**
     * Same as the photo factory, but it uses the external video collection and tags the item
     * FILE_TYPE_VIDEO.
     */
    public static MediaItemInfo loadVideoMediaItemInfo(UuidEntity uuidEntity) {
        Uri itemUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, uuidEntity.getMediaId());
        return new MediaItemInfo(
                uuidEntity.getMediaId(),
                uuidEntity.getSize(),
                uuidEntity.getDateTaken(),
                uuidEntity.getName(),
                itemUri,
                PscApiFileType.FILE_TYPE_VIDEO
        );
    }

    /**
     * Contacts use the id-less constructor and take their name from a string resource. Any
     * exception while reading ContactInfo or the resource is logged and turned into EMPTY instead
     * of propagating.
     */
    public static MediaItemInfo loadContactMediaItemInfo(Context context, ContactInfo contactInfo) {
        try {
            return new MediaItemInfo(
                    contactInfo.getLength(),
                    contactInfo.getDate(),
                    context.getString(R.string.file_name_contacts),
                    contactInfo.getContactUri(),
                    PscApiFileType.FILE_TYPE_CONTACTS
            );
        } catch (Exception e) {
            Timber.e(e);
            return MediaItemInfo.EMPTY;
        }
    }
}
