/*
 * Part of the drone SDK stand-in (no camera here): the camera's storages are folders. camera.card names the SD card's
 * folder (default stubs/camera-card), camera.internal the internal storage's (default none); camera.storage is the
 * storage in use (SDCARD or INTERNAL). Files are indexed from 1 in name order, as the camera numbers its files.
 */
package dji.v5.manager.datacenter.media;

import dji.sdk.keyvalue.key.FlightControllerKey;
import dji.sdk.keyvalue.key.KeyTools;
import dji.sdk.keyvalue.value.camera.CameraStorageInfo;
import dji.sdk.keyvalue.value.camera.CameraStorageInfos;
import dji.sdk.keyvalue.value.camera.CameraStorageLocation;
import dji.sdk.keyvalue.value.camera.CameraStorageState;
import dji.v5.common.error.DJICommonError;
import dji.v5.common.error.IDJIError;
import dji.v5.common.standin.StandInSettings;
import dji.v5.manager.KeyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class CameraCard {
    private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "dng", "png", "tif", "tiff");
    private static final List<String> VIDEO = Arrays.asList("mp4", "mov");
    private static final long MB = 1024 * 1024;

    private CameraCard() {}

    /** The folder of a storage, or null when the camera has no such storage. */
    public static File folder(CameraStorageLocation location) {
        if (location == CameraStorageLocation.SDCARD) return StandInSettings.getFile("camera.card", "stubs/camera-card");
        if (location == CameraStorageLocation.INTERNAL) return StandInSettings.getFile("camera.internal", "");
        return null;
    }

    /** The media files of a storage in index order; files[i] has index i + 1. */
    public static List<File> files(CameraStorageLocation location) {
        List<File> list = new ArrayList<>();
        File dir = folder(location);
        File[] all = dir == null ? null : dir.listFiles();
        if (all == null) return list;
        Arrays.sort(all);
        for (File f : all) {
            if (f.isFile() && (matches(f, MediaFileFilter.PHOTO) || matches(f, MediaFileFilter.VIDEO))) list.add(f);
        }
        return list;
    }

    public static boolean matches(File f, MediaFileFilter filter) {
        String name = f.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (filter == MediaFileFilter.PHOTO) return PHOTO.contains(ext);
        if (filter == MediaFileFilter.VIDEO) return VIDEO.contains(ext);
        return PHOTO.contains(ext) || VIDEO.contains(ext);
    }

    /** NOT_CONNECTED while the aircraft is away, else null. */
    public static IDJIError unreachable() {
        Boolean on = KeyManager.getInstance().getValue(KeyTools.createKey(FlightControllerKey.KeyConnection));
        return Boolean.TRUE.equals(on) ? null : DJICommonError.of("NOT_CONNECTED", "aircraft is not connected");
    }

    /** Each storage the camera has, with the free space of its folder's disk and the photos of average size it holds. */
    public static CameraStorageInfos storageInfos() {
        List<CameraStorageInfo> list = new ArrayList<>();
        for (CameraStorageLocation location : new CameraStorageLocation[]{CameraStorageLocation.SDCARD, CameraStorageLocation.INTERNAL}) {
            File dir = folder(location);
            if (dir == null) continue;
            if (!dir.isDirectory()) {
                list.add(new CameraStorageInfo(location, CameraStorageState.NOT_INSERTED, 0, 0));
                continue;
            }
            long free = dir.getUsableSpace();
            long total = 0;
            List<File> files = files(location);
            for (File f : files) total += f.length();
            long average = files.isEmpty() ? 0 : total / files.size();
            int photos = average == 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, free / average);
            list.add(new CameraStorageInfo(location, CameraStorageState.NORMAL, (int) (free / MB), photos));
        }
        CameraStorageLocation current = StandInSettings.getEnum("camera.storage", CameraStorageLocation.class, CameraStorageLocation.SDCARD);
        return new CameraStorageInfos(current, list);
    }
}
