/*
 * Runs network-disk actions for the disk screens. Delete and share-cancel actions ask through
 * confirm, then runAsync makes the DiskSdkClient call on a new thread and posts a toast and the
 * caller's onDone to BaseApplication.uiHandler. Downloads first record DownloadDiskModel and
 * DownloadDiskTaskModel rows, which make up the transfer list, then start DiskSdkClient on a new
 * thread; for a folder the whole tree of rows is recorded before its first waiting file starts.
 */
package com.quaviro.sled.disk;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.Disk2MainFragment;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DiskSortNameModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

import io.reactivex.Observer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Network-disk actions of the disk screens: the work runs on a worker thread through DiskSdkClient,
 * results come back on the main thread (toast, then the caller's action).
 */
public class Disk2Util {

    /** Runs work off the main thread; onDone runs on the main thread after success, failures are toasted. */
    protected static void runAsync(final Method.ActionT work, final String successText, final String failText, final Method.Action onDone) {
        // Each call gets its own thread, so several actions can run at once and their toasts and
        // callbacks arrive in the order they finish.
        new Thread() {
            @Override
            public void run() {
                Throwable error = null;
                // Catching Throwable, errors included, makes every outcome of work get reported on
                // the main thread instead of ending the thread.
                try {
                    work.invoke();
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = e;
                }
                final Throwable finalError = error;
                // The result goes through the UI handler because onDone may touch the UI, as
                // share's callback does by starting the chooser activity.
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError == null) {
                            // A null successText skips the toast; share passes null because it
                            // opens the chooser instead.
                            if (successText != null)
                                BaseApplication.Instance.postToast(successText, Toast.LENGTH_SHORT);
                            if (onDone != null)
                                onDone.invoke();
                        } else {
                            // On failure onDone is not run; the toast text comes from
                            // CustomException.formatMessage with the error and failText.
                            BaseApplication.Instance.postToast(CustomException.formatMessage(finalError, failText), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The cancel button has a null listener, so it only closes the dialog; onOk runs on the main
     * thread after dismissal, and each caller in this class uses it to start runAsync.
     */
    protected static void confirm(Context context, String message, final Runnable onOk) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(UITools.getLocaleTextResource(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onOk.run();
                    }
                })
                .setNegativeButton(UITools.getLocaleTextResource(R.string.cancel), null)
                .show();
    }

    /**
     * The disk's sections (private, team, org, open, public classes) from the server, cached for
     * the signed-in user; onSuccess/onError on the main thread.
     */
    public static void getCategorySort(final Method.Action1<ArrayList<DiskSortNameModel.SortModel>> onSuccess,
                                       final Method.Action1<Throwable> onError) {
        // Uses its own thread rather than runAsync because the result and the error go to separate
        // callbacks and no toast is shown.
        new Thread() {
            @Override
            public void run() {
                try {
                    DiskSortNameModel sortNameModel = DiskSdkClient.getInstance().getSortName2();
                    // The public class list is optional: if fetching it fails,
                    // setPublicListClassModels is skipped and the sections are still cached and
                    // delivered.
                    try {
                        sortNameModel.setPublicListClassModels(DiskSdkClient.getInstance().getPublicListClass());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final ArrayList<DiskSortNameModel.SortModel> models = sortNameModel.getSortModels();
                    // The cache is written on the worker thread before onSuccess is posted, so it
                    // already holds the delivered list when onSuccess runs.
                    Disk2MainFragment.saveCache(models);
                    BaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onSuccess != null)
                                onSuccess.invoke(models);
                        }
                    });
                } catch (final Throwable e) {
                    e.printStackTrace();
                    BaseApplication.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onError != null)
                                onError.invoke(e);
                        }
                    });
                }
            }
        }.start();
    }

    /** Cancels one share after confirmation; type "by" (shared by me) or "to" (shared to me). */
    public static void deleteShare(Context context, final DiskShareModel model, final String type, final Method.Action onDone) {
        // The type string goes unchanged to DiskSdkClient.deleteShare; nothing here checks it.
        confirm(context, UITools.getLocaleTextResource(R.string.share_cancel) + "?", new Runnable() {
            @Override
            public void run() {
                runAsync(new Method.ActionT() {
                    @Override
                    public void invoke() throws Throwable {
                        DiskSdkClient.getInstance().deleteShare(model, type);
                    }
                }, UITools.getLocaleTextResource(R.string.canceled_success), UITools.getLocaleTextResource(R.string.cancel_fail), onDone);
            }
        });
    }

    /** Cancels every share between the two users after confirmation. */
    public static void clearShare(Context context, final String toId, final String byId, final Method.Action onDone) {
        confirm(context, UITools.getLocaleTextResource(R.string.share_cancel) + "?", new Runnable() {
            @Override
            public void run() {
                runAsync(new Method.ActionT() {
                    @Override
                    public void invoke() throws Throwable {
                        DiskSdkClient.getInstance().clearShare(toId, byId);
                    }
                }, UITools.getLocaleTextResource(R.string.canceled_success), UITools.getLocaleTextResource(R.string.cancel_fail), onDone);
            }
        });
    }

    /** Creates a share link of the file and offers it to other apps (system share sheet). */
    public static void share(final Context context, final DiskModel diskModel) {
        BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.being_creating_share), Toast.LENGTH_SHORT);
        // A one-element array carries the link out of the anonymous work class; runAsync posts
        // onDone only after work returned, so link[0] is set when the intent is built, and a
        // failure shows create_fail with no chooser.
        final String[] link = new String[1];
        runAsync(new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                link[0] = DiskSdkClient.getInstance().createShare(diskModel, new ArrayList<String>());
            }
        }, null, UITools.getLocaleTextResource(R.string.create_fail), new Method.Action() {
            @Override
            public void invoke() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, diskModel.getName());
                // The shared text is the name, a newline, then the link, so a file report.pdf
                // gives report.pdf with its link on the next line.
                intent.putExtra(Intent.EXTRA_TEXT, diskModel.getName() + "\n" + link[0]);
                context.startActivity(Intent.createChooser(intent, diskModel.getName()));
            }
        });
    }

    /** Deletes the file after confirmation. */
    public static void delete(Context context, final DiskModel diskModel, final Method.Action onDone) {
        // The prompt is the localized delete word, a space, the file name and a question mark.
        confirm(context, UITools.getLocaleTextResource(R.string.delete) + " " + diskModel.getName() + "?", new Runnable() {
            @Override
            public void run() {
                runAsync(new Method.ActionT() {
                    @Override
                    public void invoke() throws Throwable {
                        DiskSdkClient.getInstance().deleteFile(diskModel);
                    }
                }, UITools.getLocaleTextResource(R.string.delete_success), UITools.getLocaleTextResource(R.string.delete_fail), onDone);
            }
        });
    }

    /**
     * Downloads a file (of a share when shareModel is given) into the disk directory, in the
     * background, as a task of the transfer list; progress goes to subscriber (may be null). A
     * folder's files are downloaded one after another, each a task under the folder's.
     */
    public static void downloadShare(Context context, final DiskShareModel shareModel, final DiskModel diskModel,
                                     final Observer<ProgressInfo> subscriber) throws Exception {
        // Folders take a separate path: their rows are built on a background thread and the method
        // returns at once, skipping the single-file code below.
        if (diskModel.isDir()) {
            new Thread() {
                @Override
                public void run() {
                    BroadcastReceiver receiver = null;
                    try {
                        // With the folder's id as owner and "" as parent the folder becomes a
                        // top-level entry shared by every nested task; this walks the remote tree
                        // with network calls before anything downloads.
                        addFolderTasks(shareModel, diskModel, diskModel.getId(), "", DirectoryUtil.getDiskDir());
                        // the next ones start as each ends (DiskSdkClient.updateParentState), which tells the folder's end
                        DownloadDiskTaskModel first = DownloadDiskTaskModel.getFirstWaitStateDownload(diskModel.getId());
                        if (first == null) { // nothing to download: the folder is done
                            if (subscriber != null)
                                subscriber.onComplete();
                            return;
                        }
                        // With a subscriber, completion comes from the DOWNLOAD_COMPLETE_ACTION
                        // broadcast whose model has the folder's id; other models are ignored, and
                        // the receiver unregisters itself on the first match so onComplete fires
                        // once.
                        if (subscriber != null)
                            LocalBroadcastManager.getInstance(BaseApplication.Instance).registerReceiver(receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    if (!diskModel.getId().equals(((DiskModel) intent.getSerializableExtra("model")).getId()))
                                        return;
                                    LocalBroadcastManager.getInstance(BaseApplication.Instance).unregisterReceiver(this);
                                    subscriber.onComplete();
                                }
                            }, new IntentFilter(DiskSdkClient.DOWNLOAD_COMPLETE_ACTION));
                        // Only the first waiting file is started here, with no subscriber, so for
                        // a folder the subscriber sees completion or an error but no progress.
                        DiskSdkClient.getInstance().downloadShareFile(DownloadDiskModel.getById(first.getId()), shareModel, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Removing the receiver keeps a later broadcast from completing a download
                        // already reported as failed; onError runs on this worker thread, not the
                        // main thread.
                        if (receiver != null)
                            LocalBroadcastManager.getInstance(BaseApplication.Instance).unregisterReceiver(receiver);
                        BaseApplication.Instance.postToast(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.download_fail)), Toast.LENGTH_SHORT);
                        if (subscriber != null)
                            subscriber.onError(e);
                    }
                }
            }.start();
            return;
        }
        // For a single file addDownload runs on the caller's thread and its exceptions reach the
        // caller, while failures of the download thread below are only printed.
        DownloadDiskModel model = addDownload(shareModel, diskModel, DirectoryUtil.getDiskDir());
        // the task of the transfer list (at the top: parent id ""), found again by getRootTask
        if (DownloadDiskTaskModel.getRootTask(model.getId()) == null)
            addTask(model, model.getId(), "", model.getShareLink(), model.getLocalPath());
        final DownloadDiskModel finalModel = model;
        new Thread() {
            @Override
            public void run() {
                try {
                    if (shareModel != null)
                        DiskSdkClient.getInstance().downloadShareFile(finalModel, shareModel, subscriber);
                    else
                        DiskSdkClient.getInstance().downloadFile(finalModel, subscriber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /** The download of a file into dir, made (waiting) when there is none yet. */
    protected static DownloadDiskModel addDownload(DiskShareModel shareModel, DiskModel diskModel, String dir) throws Exception {
        // An existing download with the same disk id is reused as it is, keeping its saved local
        // path, so downloading a file again makes no second local file.
        DownloadDiskModel model = DownloadDiskModel.getById(diskModel.getId());
        if (model == null) {
            model = new DownloadDiskModel();
            model.setId(diskModel.getId());
            model.setName(diskModel.getName());
            model.setSize(diskModel.getSize());
            model.setType(diskModel.getType());
            model.setDownloadAble(diskModel.isDownloadAble());
            model.setPreviewAble(diskModel.isPreviewAble());
            model.setShareAble(diskModel.isShareAble());
            model.setDeleteAble(diskModel.isDeleteAble());
            if (shareModel != null)
                model.setShareLink(shareModel.getLink());
            // makeNewFile picks the local file inside dir before save, so the stored row carries
            // the path that the task later copies through getLocalPath.
            model.makeNewFile(dir);
            model.save();
        }
        return model;
    }

    /** A task of the download owner (the item downloaded) for the item, in the folder parentId ("" at the top). */
    protected static DownloadDiskTaskModel addTask(DiskModel item, String owner, String parentId, String shareLink, String localPath) {
        DownloadDiskTaskModel task = new DownloadDiskTaskModel();
        // The task id is the item id, so one item can have several task rows told apart by owner
        // and parent; deleteDownloadTask relies on that when it filters by parent.
        task.setId(item.getId());
        task.setTaskOwner(owner);
        task.setParentId(parentId);
        task.setName(item.getName());
        task.setSize(item.getSize());
        // Only "D" stays a folder type; every other type, null included, is stored as "F".
        task.setType("D".equals(item.getType()) ? "D" : "F");
        task.setShareLink(shareLink);
        task.setLocalPath(localPath);
        task.save();
        return task;
    }

    /** The tasks of a folder and of each item in it (under the folder's id), its files waiting to be downloaded into dir/its name. */
    protected static void addFolderTasks(DiskShareModel shareModel, DiskModel folder, String owner, String parentId, String dir) throws Exception {
        // Keeps the text after the last slash or backslash: "a/b\\c" gives "c", and a name with
        // neither gives -1 from both lastIndexOf calls, so substring(0) keeps it whole.
        String name = folder.getName() == null ? "" : folder.getName().substring(Math.max(folder.getName().lastIndexOf('/'), folder.getName().lastIndexOf('\\')) + 1);
        // An empty name, "." or ".." would point at dir itself or its parent, so the folder id
        // names the directory instead.
        File local = new File(dir, name.length() == 0 || name.equals(".") || name.equals("..") ? folder.getId() : name);
        local.mkdirs();
        List<DiskModel> items = shareModel != null ? DiskSdkClient.getInstance().getShareFileList(shareModel, folder.getId())
                : DiskSdkClient.getInstance().getFileList(folder.getId(), null, null, 0, Integer.MAX_VALUE);
        // Only direct children are collected, files and subfolders alike; children x and y make
        // childrenIds "x,y".
        List<String> ids = new ArrayList<String>();
        for (DiskModel item : items) {
            ids.add(item.getId());
            if (item.isDir()) {
                // Subfolders recurse with this folder as parent and its local directory as dir,
                // while owner stays the top folder's id so the whole tree is one download.
                addFolderTasks(shareModel, item, owner, folder.getId(), local.getAbsolutePath());
            } else {
                DownloadDiskModel model = addDownload(shareModel, item, local.getAbsolutePath());
                addTask(model, owner, folder.getId(), model.getShareLink(), model.getLocalPath());
            }
        }
        // The folder's own task is saved after its children's, so every child task already exists
        // when updateDirState runs.
        DownloadDiskTaskModel task = addTask(folder, owner, parentId, shareModel == null ? null : shareModel.getLink(), local.getAbsolutePath());
        task.setChildrenIds(TextUtils.join(",", ids));
        DownloadDiskTaskModel.updateDirState(task); // saves it; an empty folder is done at once
    }

    /** Starts or resumes the download of the model, in the background. */
    public static void download(Context context, final DownloadDiskModel model, final Observer<ProgressInfo> subscriber) {
        // Errors thrown by downloadFile are only printed here.
        new Thread() {
            @Override
            public void run() {
                try {
                    DiskSdkClient.getInstance().downloadFile(model, subscriber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Removes a download task (and its downloaded file) from the transfer list after confirmation,
     * cancelling it if it runs.
     */
    public static void deleteDownloadTask(Context context, final String id, final String parentId, final Method.Action onDone) {
        confirm(context, UITools.getLocaleTextResource(R.string.delete) + "?", new Runnable() {
            @Override
            public void run() {
                runAsync(new Method.ActionT() {
                    @Override
                    public void invoke() throws Throwable {
                        // Cancelling first stops a running download before its file is deleted
                        // below.
                        DownloadDiskModel model = DownloadDiskModel.getById(id);
                        if (model != null)
                            DiskSdkClient.getInstance().cancelDownload(model);
                        List<DownloadDiskTaskModel> tasks = DownloadDiskTaskModel.getTaskListById(id);
                        if (tasks != null) {
                            for (DownloadDiskTaskModel task : tasks) {
                                // Only the task under the given parent is removed, so the same
                                // item listed under another folder stays; a null parentId matches
                                // tasks whose parent is null.
                                if (parentId == null ? task.getParentId() == null : parentId.equals(task.getParentId()))
                                    task.delete();
                            }
                        }
                        // The file and the download row go after the tasks; without a row both are
                        // skipped, and the file is deleted only if it exists.
                        if (model != null) {
                            File file = model.getFile();
                            if (file != null && file.exists())
                                file.delete();
                            model.delete();
                        }
                    }
                }, UITools.getLocaleTextResource(R.string.delete_success), UITools.getLocaleTextResource(R.string.delete_fail), onDone);
            }
        });
    }
}
