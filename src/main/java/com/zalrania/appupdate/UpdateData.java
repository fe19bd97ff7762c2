/*
 * Carries one update's version, download link, checksum, release notes, forced flag and local APK
 * path between activities as a Parcelable. writeToParcel and the private Parcel constructor must
 * agree exactly on field order and types, because a Parcel is read back by position.
 */
package com.zalrania.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * =================================
 * <p>
 * 用于更新的数据model，包括版本号，版本名称，下载链接，更新备注，以及文件md5等等数据
 * 这个对象将在当前对话框，用作 activity之间传递。所以添加了{@link Parcelable}
 * <p>
 * =================================
 */
public final class UpdateData implements Parcelable {

    /**
     * 版本编号
     */
    private int versionCode;
    /**
     * 版本名称
     */
    private String versionName;
    /**
     * 下载链接
     */
    private String downloadUrl;
    /**
     * 文件md5
     */
    private String fileMd5;
    /**
     * 更新内容
     */
    private String remark;
    /**
     * 是否强制
     */
    private int isForced;
    /**
     * 本地安装包路径
     */
    private String apkFilePath;

    /**
     * This constructor is package-private, so only code in this package builds instances;
     * versionName and isForced have no getter and only travel through parcels and toString.
     */
    UpdateData(int versionCode, String versionName, String downloadUrl, String fileMd5, String remark, int isForced, String apkFilePath) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.fileMd5 = fileMd5;
        this.remark = remark;
        this.isForced = isForced;
        this.apkFilePath = apkFilePath;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getRemark() {
        return remark;
    }

    public String getApkFilePath() {
        return apkFilePath;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written is int, four strings, int, string; the private constructor reads the
        // same sequence, so reordering or adding a field here means changing both places.
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.fileMd5);
        dest.writeString(this.remark);
        dest.writeInt(this.isForced);
        dest.writeString(this.apkFilePath);
    }

    /**
     * Android locates this static field by the name CREATOR to rebuild instances, for example when
     * the dialog activity calls getParcelableExtra; newArray only allocates, so its slots start
     * null.
     */
    public static final Creator<UpdateData> CREATOR = new Creator<UpdateData>() {
        @Override
        public UpdateData createFromParcel(Parcel source) {
            return new UpdateData(source);
        }

        @Override
        public UpdateData[] newArray(int size) {
            return new UpdateData[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; a mismatch would put values into the
     * wrong fields or misread every later one.
     */
    private UpdateData(Parcel in) {
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.downloadUrl = in.readString();
        this.fileMd5 = in.readString();
        this.remark = in.readString();
        this.isForced = in.readInt();
        this.apkFilePath = in.readString();
    }

    @Override
    public String toString() {
        // Null strings print as the text null inside the quotes.
        return "UpdateDataBean{" +
                "version_code=" + versionCode +
                ", version_name='" + versionName + '\'' +
                ", download_url='" + downloadUrl + '\'' +
                ", file_md5='" + fileMd5 + '\'' +
                ", remark='" + remark + '\'' +
                ", is_forced=" + isForced +
                ", apkFileLocalPath='" + apkFilePath + '\'' +
                '}';
    }
}
