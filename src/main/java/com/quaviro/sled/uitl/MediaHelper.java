/*
 * Queries the external media store for non-empty pictures and videos and turns the rows into
 * FileModel lists or BucketModel albums. query builds the filtered, date-descending cursor. read
 * walks a cursor into index-aligned model and date lists. getImageAndVideoList merges both sources
 * and reorders them by date, and getBucketList groups rows by bucket id. Cursors passed into
 * getImageAndVideoList stay open for the caller, while collect closes the cursors it reads.
 */
package com.quaviro.sled.uitl;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.view.BucketModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pictures and videos of the media store for the picker. A bucket id "" means all albums. Lists
 * are newest first; FileModel file types are 1 picture and 2 video.
 */
public class MediaHelper {
	/**
	 * The image and video column arrays differ only in their bucket constants, which both name
	 * bucket_id and bucket_display_name. read and collect look these up by those literal names.
	 */
	protected static final String[] IMAGE_COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED,
			MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
	protected static final String[] VIDEO_COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED,
			MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME};

	public static Cursor getImagesCursor(Context context, String bucketId) {
		return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_COLUMNS, bucketId);
	}

	public static Cursor getVideoCursor(Context context, String bucketId) {
		return query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_COLUMNS, bucketId);
	}

	/** Never null: an empty cursor when the media store cannot be read. */
	protected static Cursor query(Context context, Uri uri, String[] columns, String bucketId) {
		// Rows with size 0 are excluded. For bucketId "42" the selection becomes size>0 AND
		// bucket_id=?, with "42" bound as the argument.
		String selection = MediaStore.MediaColumns.SIZE + ">0";
		String[] args = null;
		if (!TextUtils.isEmpty(bucketId)) {
			selection += " AND bucket_id=?";
			args = new String[]{bucketId};
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, columns, selection, args,
					MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failing query or a null result yields an empty MatrixCursor with the same columns, so
		// callers can iterate without a null check.
		return cursor != null ? cursor : new MatrixCursor(columns);
	}

	protected static void read(Cursor cursor, int fileType, String bucketId, ArrayList<FileModel> out, ArrayList<Long> dates) {
		if (cursor == null || cursor.isClosed())
			return;
		// Rewinds to before the first row, so a cursor that was already walked is read again from
		// the start.
		cursor.moveToPosition(-1);
		int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
		int dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
		int bucketCol = cursor.getColumnIndex("bucket_id");
		while (cursor.moveToNext()) {
			// A missing column gives index -1, which falls back to a null path (row skipped), size
			// 0 or date 0.
			String path = dataCol < 0 ? null : cursor.getString(dataCol);
			if (TextUtils.isEmpty(path))
				continue;
			// Filters by bucket again, so a cursor queried without a bucket filter is still
			// narrowed here.
			if (!TextUtils.isEmpty(bucketId) && bucketCol >= 0 && !bucketId.equals(cursor.getString(bucketCol)))
				continue;
			FileModel model = new FileModel();
			model.setFilePath(path);
			model.setLocatedType(FileModel.LOCATED_TYPE_LOCAL);
			model.setFilename(FileUtil.getFileName(path));
			model.setExtension(FileUtil.getFileExtentions(path));
			model.setFileSize(sizeCol < 0 ? 0 : cursor.getLong(sizeCol));
			model.setFileType(fileType);
			out.add(model);
			// dates stays index-aligned with out, so the sort below can find each model's date by
			// its index.
			dates.add(dateCol < 0 ? 0 : cursor.getLong(dateCol));
		}
	}

	/** Pictures (and videos when withVideo) of the bucket, newest first. */
	public static ArrayList<FileModel> getImageAndVideoList(Context context, Cursor imageCursor, Cursor videoCursor, String bucketId, boolean withVideo) {
		final ArrayList<FileModel> models = new ArrayList<>();
		final ArrayList<Long> dates = new ArrayList<>();
		read(imageCursor, FileModel.FILE_TYPE_IMAGE, bucketId, models, dates);
		if (withVideo)
			read(videoCursor, FileModel.FILE_TYPE_VIDEO, bucketId, models, dates);
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < models.size(); i++)
			order.add(i);
		// Sorts indices rather than models, by date descending. Collections.sort is stable, so
		// equal dates keep images before videos in cursor order. For example, images dated 300 and
		// 100 and a video dated 200 give the order 0, 2, 1.
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Long.compare(dates.get(b), dates.get(a));
			}
		});
		ArrayList<FileModel> result = new ArrayList<>(models.size());
		for (Integer i : order)
			result.add(models.get(i));
		return result;
	}

	/** The albums holding pictures or videos, with their counts and newest item as cover. */
	public static ArrayList<BucketModel> getBucketList(Context context) {
		// LinkedHashMap keeps albums in the order first met, so albums with pictures come before
		// albums that hold only videos.
		Map<String, BucketModel> buckets = new LinkedHashMap<>();
		Map<String, Long> newest = new LinkedHashMap<>();
		collect(getImagesCursor(context, ""), buckets, newest);
		collect(getVideoCursor(context, ""), buckets, newest);
		return new ArrayList<>(buckets.values());
	}

	protected static void collect(Cursor cursor, Map<String, BucketModel> buckets, Map<String, Long> newest) {
		if (cursor == null)
			return;
		try {
			int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			int dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
			int idCol = cursor.getColumnIndex("bucket_id");
			int nameCol = cursor.getColumnIndex("bucket_display_name");
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String id = idCol < 0 ? null : cursor.getString(idCol);
				if (id == null)
					continue;
				long date = dateCol < 0 ? 0 : cursor.getLong(dateCol);
				String path = dataCol < 0 ? null : cursor.getString(dataCol);
				BucketModel b = buckets.get(id);
				if (b == null) {
					// A new album starts at count 0 with the current row's path as cover. Its name
					// falls back to the id when the name column is missing.
					b = new BucketModel(id, nameCol < 0 ? id : cursor.getString(nameCol), 0, path);
					buckets.put(id, b);
					newest.put(id, date);
				}
				b.count++;
				// The cover changes only for a strictly newer row. Because each query is
				// date-descending, the first row met usually stays the cover. For example, rows
				// dated 500 and then 400 keep the 500 row. A video newer than all of an album's
				// pictures replaces the cover when the video cursor is read.
				if (date > newest.get(id)) {
					newest.put(id, date);
					b.coverPath = path;
				}
			}
		} finally {
			// Closed in finally, so the cursor is released even if reading a row throws.
			cursor.close();
		}
	}
}
