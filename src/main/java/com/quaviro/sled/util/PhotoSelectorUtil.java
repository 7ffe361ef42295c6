/*
 * Lets the user take or pick an image from an action sheet, crops it with the system crop
 * activity, and hands the cropped Bitmap to a callback. Each entry point chains
 * startActivityForResult calls through BaseActivity.ActivityResultAction. The source is either
 * PhotographFragment, which returns a file path in the "path" extra, or ACTION_PICK, which returns
 * a content URI. The crop request asks for return-data, so the bitmap comes back in the extras
 * under "data". startPhotoSelect saves the result as a JPEG at the given path.
 * startBlogCardSelecter saves to blogBackgroundUrl and updates the static blogBitmap and
 * isDefaultBg that getBlogBitmap and isDefaultBg() read. startSinglePhotoSelect saves nothing and
 * recycles the bitmap after the callback.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.PhotographFragment;
import com.quaviro.sled.view.ActionSheet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PhotoSelectorUtil {

	final static String tempPath = DirectoryUtil.getImageDirectory() + "/photo_temp.jpg";
	/**
	 * Fixed location of the saved card background, checked by isDefaultBg() and read by
	 * getBlogBitmap.
	 */
	public final static String blogBackgroundUrl = DirectoryUtil.getUserDirectory() + "/blogCard.jpg";
	
	/**
	 * scale sets the crop ratio as 100 : round(scale * 100), so scale 0.75 gives 100:75. width and
	 * height set the crop output size, and url is the file the JPEG is written to.
	 */
	public static void startPhotoSelect(final BaseActivity activity, final float scale, final int width, final int height, final String url, final Method.Action1<Bitmap> callback) {
		final ActionSheet actionSheet = new ActionSheet(activity);
		actionSheet.show(new String[] {UITools.getLocaleTextResource(R.string.take_a_picture_long), UITools.getLocaleTextResource(R.string.choose_from_album)}, new Method.Action1<Integer>() {
			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				// index is the position in the option array: 0 is the camera, 1 is the album, and
				// any other value does nothing.
				if(index == 0) {
					Intent intent = NormalFragmentActivity.makeIntent(activity, PhotographFragment.class);
					activity.startActivityForResult(intent, activity.new ActivityResultAction() {
						
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if (resultCode == Activity.RESULT_OK) {
								// The camera screen reports a file path, which is turned into a
								// URI so the crop intent can take it as data.
								String path = data.getStringExtra("path");
					    		Uri uri = UriUtil.fromFile(new File(path));
					    		startPhotoZoom(uri);
							}
						}
					});
				} else if(index == 1) {
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					Intent intent = new Intent(Intent.ACTION_PICK, uri);
					activity.startActivityForResult(intent, activity.new ActivityResultAction() {
						
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if (resultCode == Activity.RESULT_OK) {
					    		Uri uri = data.getData();
					    		startPhotoZoom(uri);
							}
						};
					});
				}
			}

			// return-data asks the crop activity to return the bitmap in the extras under "data"
			// instead of writing a file. The read-URI flag lets the crop app open the picked URI.
			protected void startPhotoZoom(Uri uri) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 100);
				intent.putExtra("aspectY", Math.round(scale * 100));
				intent.putExtra("scale", true);
				intent.putExtra("outputX", width);
				intent.putExtra("outputY", height);
				intent.putExtra("return-data", true);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivityForResult(intent, activity.new ActivityResultAction() {
					
					@Override
					public void run(Integer requestCode, Integer resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK) {
							Bundle bundle = data.getExtras();
							// With no extras the callback is not called at all.
							if(null == bundle) return;
							Bitmap photo = bundle.getParcelable("data");
							if (photo != null) {
								File myCaptureFile = new File(url);
								// Any existing file at url is deleted before the new JPEG is
								// written.
								if(myCaptureFile.exists()) {
									myCaptureFile.delete();
								}
								BufferedOutputStream bos = null;
								try {
									bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
									photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
									bos.flush();
								} catch (Exception e) {
									// If the write fails, the method returns before the callback,
									// so the caller hears nothing.
									return;
								} finally {
									if(null != bos) {
										try {
											bos.close();
										} catch (Exception e) {
										}
									}
								}
							}
							// Reached with photo null when the crop returned extras without a
							// bitmap, so the callback must accept null.
							if(null != callback) {
								callback.invoke(photo);
							}
						}
					}
				});				
			}
		});	
	}
	
	/**
	 * Starts true. It becomes false when a cropped card arrives, and true again when the default
	 * option deletes an existing card file.
	 */
	private static boolean isDefaultBg = true;
	public static boolean isDefaultBg() {
		// The AND can only clear the flag. When the flag is true and the file exists it becomes
		// false; once false, it stays false here whatever the disk holds.
		isDefaultBg = isDefaultBg && !new File(blogBackgroundUrl).exists();
		return isDefaultBg;
	}
	
	private static Bitmap blogBitmap;
	/**
	 * Reads the field rather than calling isDefaultBg(), so a card file on disk is found only
	 * after isDefaultBg() has run. A file decoded here is not stored in blogBitmap, so each call
	 * decodes again.
	 */
	public static Bitmap getBlogBitmap() {
		if(isDefaultBg) return null;
		
		if(null != blogBitmap) return blogBitmap;
		
		return BitmapFactory.decodeFile(blogBackgroundUrl);
	}
	
	public static void startBlogCardSelecter(final BaseActivity activity, final Method.Action1<Bitmap> callback) {		
		final ActionSheet actionSheet = new ActionSheet(activity);		
		// A third option, index 2, returns to the default background.
		actionSheet.show(new String[] {UITools.getLocaleTextResource(R.string.take_a_picture_long), UITools.getLocaleTextResource(R.string.choose_from_album),UITools.getLocaleTextResource(R.string.defult_bg)}, new Method.Action1<Integer>() {			
			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				if(index == 0) {										
					Intent intent = NormalFragmentActivity.makeIntent(activity, PhotographFragment.class);
					activity.startActivityForResult(intent, activity.new ActivityResultAction() {
						
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if (resultCode == Activity.RESULT_OK) {
								String path = data.getStringExtra("path");
					    		Uri uri = UriUtil.fromFile(new File(path));
					    		startPhotoZoom(uri);
							}
						}
					});
				} else if(index == 1) {
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					Intent intent = new Intent(Intent.ACTION_PICK, uri);
					activity.startActivityForResult(intent, activity.new ActivityResultAction() {
						
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if (resultCode == Activity.RESULT_OK) {
					    		Uri uri = data.getData();
					    		startPhotoZoom(uri);
							}
						};
					});
				} else if(index == 2) {	//默认背景
					// The flag is reset only if a card file existed. blogBitmap is left as is, but
					// getBlogBitmap returns null first because of the flag. The callback receives
					// null.
					String url = blogBackgroundUrl;
					File myCaptureFile = new File(url);
					if(myCaptureFile.exists()) {
						myCaptureFile.delete();
						isDefaultBg = true;
					}
					
					if(null != callback) {
						callback.invoke(null);
					}
				}
			}

			protected void startPhotoZoom(Uri uri) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				// The card crop uses a fixed ratio and output size, independent of the caller.
				intent.putExtra("aspectX", 5);
				intent.putExtra("aspectY", 4);
				intent.putExtra("outputX", 700);
				intent.putExtra("outputY", 500);
				intent.putExtra("return-data", true);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivityForResult(intent, activity.new ActivityResultAction() {
					
					@Override
					public void run(Integer requestCode, Integer resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK) {
							Bundle bundle = data.getExtras();
							if(null == bundle) return;
							// Cached in the static field so getBlogBitmap can return it without
							// decoding the file.
							blogBitmap = bundle.getParcelable("data");
							if (blogBitmap != null) {
								// The flag is cleared before the write. Write errors are
								// swallowed, so the callback still gets the bitmap even if nothing
								// was saved.
								isDefaultBg = false;
								String url = blogBackgroundUrl;
								File myCaptureFile = new File(url);
								if(myCaptureFile.exists()) {
									myCaptureFile.delete();
								}
								BufferedOutputStream bos = null;
								try {
									bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
									blogBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
									bos.flush();
								} catch (Exception e) {
								} finally {
									if(null != bos) {
										try {
											bos.close();
										} catch (Exception e) {
										}
									}
								}
							}
							if(null != callback) {
								callback.invoke(blogBitmap);
							}
						}
					}
				});				
			}
		});	
	}
	
	/**
	 * 更换单个图片
	 * @param baseActivity
	 */
	public static void startSinglePhotoSelect(final BaseActivity baseActivity, final int aspectY, final int width, final int height, final Method.Action1<Bitmap> callback){

		// The crop ratio is 1 : aspectY, so aspectY 2 gives a frame twice as tall as it is wide.
		// The callback is invoked without a null check and runs only for a non-null bitmap.
		final ActionSheet actionSheet = new ActionSheet(baseActivity);
		actionSheet.show(new String[] {UITools.getLocaleTextResource(R.string.take_a_picture_long), UITools.getLocaleTextResource(R.string.choose_from_album)}, new Method.Action1<Integer>() {
			@Override
			public void invoke(Integer index) {
				actionSheet.hide();
				if(index == 0) {
					Intent intent = NormalFragmentActivity.makeIntent(baseActivity, PhotographFragment.class);
					baseActivity.startActivityForResult(intent, baseActivity.new ActivityResultAction() {

						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if (resultCode == Activity.RESULT_OK) {
								String path = data.getStringExtra("path");
								Uri uri = UriUtil.fromFile(new File(path));
								startPhotoZoom(uri);
							}
						}
					});
				} else if(index == 1) {
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					Intent intent = new Intent(Intent.ACTION_PICK, uri);
					baseActivity.startActivityForResult(intent, baseActivity.new ActivityResultAction() {

						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if (resultCode == Activity.RESULT_OK) {
								Uri uri = data.getData();
								startPhotoZoom(uri);
							}
						};
					});
				}
			}

			protected void startPhotoZoom(Uri uri) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", aspectY);
				intent.putExtra("outputX", width);
				intent.putExtra("outputY", height);
				intent.putExtra("return-data", true);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				baseActivity.startActivityForResult(intent, baseActivity.new ActivityResultAction() {

					@Override
					public void run(Integer requestCode, Integer resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK) {
							Bundle bundle = data.getExtras();
							if(null == bundle) return;
							Bitmap blogBitmap = bundle.getParcelable("data");
							if(blogBitmap != null) {
								callback.invoke(blogBitmap);
							}
							// The bitmap is recycled as soon as the callback returns, so the
							// callback must finish with it or copy it synchronously.
							if(blogBitmap != null && !blogBitmap.isRecycled()){
								blogBitmap.recycle();
							}
						}
					}
				});
			}
		});
	}
}
