/* Stand-in for RxPermissions 2 (not served): asks for runtime permissions through a headless
 * fragment and answers with an Observable. */
package com.tbruyelle.rxpermissions2;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    static final String TAG = "RxPermissions";
    private final FragmentActivity activity;
    private RxPermissionsFragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    private RxPermissionsFragment getFragment() {
        if (fragment != null)
            return fragment;
        FragmentManager fm = activity.getSupportFragmentManager();
        RxPermissionsFragment f = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (f == null) {
            f = new RxPermissionsFragment();
            fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss();
        }
        fragment = f;
        return f;
    }

    public boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < 23 || getFragment().isGranted(permission);
    }

    /** One Permission per asked name. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.just(1).flatMap(new Function<Integer, ObservableSource<Permission>>() {
            @Override
            public ObservableSource<Permission> apply(Integer o) {
                return requestImpl(permissions);
            }
        });
    }

    /** true when every asked permission is granted. */
    public Observable<Boolean> request(final String... permissions) {
        // With no names the list is empty and this answers true; the library's request throws
        // IllegalArgumentException instead.
        return requestEach(permissions).toList().map(new Function<List<Permission>, Boolean>() {
            @Override
            public Boolean apply(List<Permission> list) {
                for (Permission p : list)
                    if (!p.granted)
                        return false;
                return true;
            }
        }).toObservable();
    }

    private Observable<Permission> requestImpl(String... permissions) {
        List<Observable<Permission>> list = new ArrayList<>(permissions.length);
        List<String> unrequested = new ArrayList<>();
        RxPermissionsFragment f = getFragment();
        for (String permission : permissions) {
            // The library also answers denied at once for a permission revoked by policy; this
            // stub asks the system for it.
            if (isGranted(permission)) {
                list.add(Observable.just(new Permission(permission, true, false)));
                continue;
            }
            PublishSubject<Permission> subject = f.getSubjectByPermission(permission);
            if (subject == null) {
                unrequested.add(permission);
                subject = PublishSubject.create();
                f.setSubjectForPermission(permission, subject);
            }
            list.add(subject);
        }
        if (!unrequested.isEmpty())
            f.requestPermissions(unrequested.toArray(new String[0]));
        return Observable.concat(Observable.fromIterable(list));
    }
}
