/*
 * ActiveAndroid row of the Service table, keyed by the serviceId column. Static helpers look
 * services up, build the favorite and recommend queries, and bulk-reset the favorite and order
 * columns. resetFavoriteOn433 runs a one-time, per-user pass that hands each stored service to a
 * favorite or unfavorite callback and records completion in SharedPreferences. Equality and
 * hashing go by id only.
 */
package com.quaviro.sled.model;

import android.content.Context;
import android.content.SharedPreferences;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.util.Method;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A service (app entry) of the service hall; the ones marked favorite show on the home grid in
 * localOrder.
 */
@Table(name = "Service")
public class ServiceModel extends Model implements Serializable {
    /**
     * Mapped to the column serviceId, because ActiveAndroid's Model already owns a column named
     * Id. Every query below filters on serviceId.
     */
    @Column(name = "serviceId")
    @Key
    protected String id;

    @Column(name = "name")
    protected String name;

    @Column(name = "icon")
    protected String icon;

    @Column(name = "actionParams")
    protected String actionParams;

    @Column(name = "categoryId")
    protected String categoryId;

    @Column(name = "categoryName")
    protected String categoryName;

    @Column(name = "code")
    protected String code;

    @Column(name = "securityType")
    protected int securityType;

    /**
     * Stored as an int, and getRecommendQuery counts only the value 1 as recommended.
     */
    @Column(name = "recommend")
    protected int recommend;

    /**
     * ActiveAndroid stores this boolean as an integer, which is why the queries below compare it
     * with 1 and 0.
     */
    @Column(name = "isFavorite")
    protected boolean isFavorite;

    /**
     * Position on the favorite grid. getFavoriteQuery sorts by it ascending, and getMaxOrder reads
     * the highest value.
     */
    @Column(name = "localOrder")
    protected int localOrder;

    /**
     * usedCount and lastUsedTime have no logic in this class, so callers update them and save the
     * row themselves.
     */
    @Column(name = "usedCount")
    protected int usedCount;

    @Column(name = "lastUsedTime")
    protected long lastUsedTime;

    @Column(name = "isSupportParams")
    protected boolean isSupportParams;


    /** Set while a sync rewrites the table (readers wait until it is clear). */
    public static boolean isWriteDB = false;

    /**
     * A null id returns null at once without querying. Otherwise executeSingle returns the first
     * matching row, or null when there is none.
     */
    public static ServiceModel getById(String id) {
        if (id == null)
            return null;
        return new Select().from(ServiceModel.class).where("serviceId=?", id).executeSingle();
    }

    public static List<ServiceModel> getAllList() {
        return new Select().from(ServiceModel.class).execute();
    }

    /**
     * Returns an empty list when no service has that category id.
     */
    public static List<ServiceModel> getListByCategory(String categoryId) {
        return new Select().from(ServiceModel.class).where("categoryId=?", categoryId).execute();
    }

    /** The favorite services in their order. */
    public static From<ServiceModel> getFavoriteQuery() {
        // Returned unexecuted so callers can add to the query or run it themselves. Non-favorites
        // are excluded by the where clause.
        return new Select().from(ServiceModel.class).where("isFavorite=1").orderBy("localOrder asc");
    }

    public static From<ServiceModel> getRecommendQuery() {
        return new Select().from(ServiceModel.class).where("recommend=1");
    }

    public static int getMaxOrder() {
        // Sorts the favorites by localOrder descending and takes the first. For example, favorites
        // at orders 1, 2 and 5 give 5, and no favorites give 0.
        ServiceModel m = new Select().from(ServiceModel.class).where("isFavorite=1").orderBy("localOrder desc").executeSingle();
        return m == null ? 0 : m.localOrder;
    }

    public static boolean isAnySupportParams() {
        // True as soon as any row has isSupportParams set to 1.
        return new Select().from(ServiceModel.class).where("isSupportParams=1").exists();
    }

    public static void resetFavorite() {
        // Clears the flag on every row, because there is no where clause. localOrder is left as it
        // was, and resetLocalOrder clears it separately.
        new Update(ServiceModel.class).set("isFavorite=0").execute();
    }

    public static void resetLocalOrder() {
        new Update(ServiceModel.class).set("localOrder=0").execute();
    }

    public static void unFavorite(String id) {
        // Changes only the matching row and keeps its localOrder, so getMaxOrder no longer counts
        // that row.
        new Update(ServiceModel.class).set("isFavorite=0").where("serviceId=?", id).execute();
    }

    /**
     * Prefix of the SharedPreferences key. The user id is appended, so each user gets a separate
     * flag.
     */
    private static final String RESET_ON_433_KEY = "serviceFavoriteResetOn433_";

    /**
     * Once per user (from version 4.3.3 the favorites are kept on the server): hands each local
     * favorite to toFavorite and each other service to toUnFavorite, on a background thread.
     */
    public static void resetFavoriteOn433(final Context context, final String userId,
                                          final Method.Action1<ServiceModel> toFavorite,
                                          final Method.Action1<ServiceModel> toUnFavorite) {
        // Returns at once, and the callbacks then run on the new thread, so they must not touch
        // Android views directly.
        new Thread() {
            @Override
            public void run() {
                syncesetFavoriteOn433(context, userId, toFavorite, toUnFavorite);
            }
        }.start();
    }

    /** As resetFavoriteOn433, on the calling thread. */
    public static void syncesetFavoriteOn433(Context context, String userId,
                                             Method.Action1<ServiceModel> toFavorite,
                                             Method.Action1<ServiceModel> toUnFavorite) {
        // The flags live in the "ServiceModel" preferences file, opened in private mode.
        SharedPreferences sp = context.getSharedPreferences("ServiceModel", Context.MODE_PRIVATE);
        // When the flag is already set for this user, the method returns and no callback fires.
        if (sp.getBoolean(RESET_ON_433_KEY + userId, false))
            return;
        // Reads every stored service, and each one goes to exactly one side by its favorite flag.
        // A null callback simply skips that side.
        for (ServiceModel model : getAllList()) {
            if (model.isFavorite()) {
                if (toFavorite != null)
                    toFavorite.invoke(model);
            } else if (toUnFavorite != null) {
                toUnFavorite.invoke(model);
            }
        }
        // The flag is written only after the whole loop, so an exception from a callback leaves it
        // unset and the pass runs again next time. apply writes the change asynchronously.
        sp.edit().putBoolean(RESET_ON_433_KEY + userId, true).apply();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ServiceModel))
            return false;
        ServiceModel other = (ServiceModel) o;
        // Two services with null ids are never equal, although each still equals itself through
        // the identity check above.
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals because null-id objects only
        // equal themselves.
        return getId() == null ? 0 : getId().hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSecurityType() {
        return securityType;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getLocalOrder() {
        return localOrder;
    }

    public void setLocalOrder(int localOrder) {
        this.localOrder = localOrder;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public boolean isSupportParams() {
        return isSupportParams;
    }

    public void setSupportParams(boolean isSupportParams) {
        this.isSupportParams = isSupportParams;
    }

}
