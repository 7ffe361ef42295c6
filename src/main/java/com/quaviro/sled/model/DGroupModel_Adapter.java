/*
 * Maps DGroupModel objects to and from rows of the `Groups` SQLite table for DBFlow. There are two
 * write routes. bindToInsertValues fills ContentValues keyed by column name. bindToInsertStatement
 * binds 25 positional parameters of the INSERT text from getInsertStatementQuery, so its order
 * must match that text. loadFromCursor goes the other way, copying a row into a model such as one
 * from newInstance. One DateConverter, fetched in the constructor, serves both directions for the
 * two Date fields, and row identity rests on groupId alone, used by getPrimaryConditionClause and
 * exists.
 */
package com.quaviro.sled.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Date;

/**
 * Its only field is the final converter and it holds no per-row state, so one instance can map any
 * number of DGroupModel rows. The framework calls these overrides; callers rarely need to call
 * them directly.
 */
public final class DGroupModel_Adapter extends ModelAdapter<DGroupModel> {
  /**
   * The Date converter is used on write through getDBValue and on read through getModelValue. A
   * date saved by this adapter is therefore read back through the same mapping.
   */
  private final DateConverter global_typeConverterDateConverter;

  public DGroupModel_Adapter(DatabaseHolder holder) {
    // The holder's converter registered for Date is cast to DateConverter. If the holder returned
    // a converter of another class for Date, this cast would throw ClassCastException when the
    // adapter is built.
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DGroupModel> getModelClass() {
    return DGroupModel.class;
  }

  @Override
  public final String getTableName() {
    // Backticks make SQL read the name as one identifier. The same quoted name appears in the
    // insert, creation and count queries, so a rename must change all of them together.
    return "`Groups`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    // The property objects live in DGroupModel_Table, and getProperty below looks names up in the
    // same place.
    return DGroupModel_Table.getAllColumnProperties();
  }

  /**
   * Writes all 25 columns under each property's cursor key, using putNull for null fields. The set
   * of keys is therefore the same for every model, and a null field overwrites the column instead
   * of leaving an old value in place.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, DGroupModel model) {
    if (model.getGroupId() != null) {
      values.put(DGroupModel_Table.groupId.getCursorKey(), model.getGroupId());
    } else {
      values.putNull(DGroupModel_Table.groupId.getCursorKey());
    }
    if (model.getName() != null) {
      values.put(DGroupModel_Table.name.getCursorKey(), model.getName());
    } else {
      values.putNull(DGroupModel_Table.name.getCursorKey());
    }
    if (model.getAvatar() != null) {
      values.put(DGroupModel_Table.avatar.getCursorKey(), model.getAvatar());
    } else {
      values.putNull(DGroupModel_Table.avatar.getCursorKey());
    }
    // type and the other numeric fields have no null branch, so they are always stored as plain
    // numbers.
    values.put(DGroupModel_Table.type.getCursorKey(), model.getType());

    // Booleans are stored as 1 or 0, and loadFromCursor turns only 1 back into true.
    values.put(DGroupModel_Table.isPublic.getCursorKey(), model.isPublic() ? 1 : 0);
    if (model.getOwnerId() != null) {
      values.put(DGroupModel_Table.ownerId.getCursorKey(), model.getOwnerId());
    } else {
      values.putNull(DGroupModel_Table.ownerId.getCursorKey());
    }
    if (model.getNotes() != null) {
      values.put(DGroupModel_Table.notes.getCursorKey(), model.getNotes());
    } else {
      values.putNull(DGroupModel_Table.notes.getCursorKey());
    }
    // A date takes two checks. The converter runs only on a non-null Date, and its Long result is
    // then tested again, so a null result from the converter also ends up as NULL.
    Long form_lastUpdatedDate = null;
    if (model.getLastUpdatedDate() != null) {
      form_lastUpdatedDate = global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (form_lastUpdatedDate != null) {
      values.put(DGroupModel_Table.lastUpdatedDate.getCursorKey(), form_lastUpdatedDate);
    } else {
      // A null date is written as SQL NULL, so loadFromCursor restores null.
      values.putNull(DGroupModel_Table.lastUpdatedDate.getCursorKey());
    }

    values.put(DGroupModel_Table.isThirdGroup.getCursorKey(), model.isThirdGroup() ? 1 : 0);
    values.put(DGroupModel_Table.maxMemberCount.getCursorKey(), model.getMaxMemberCount());
    if (model.getECode() != null) {
      values.put(DGroupModel_Table.eCode.getCursorKey(), model.getECode());
    } else {
      values.putNull(DGroupModel_Table.eCode.getCursorKey());
    }
    values.put(DGroupModel_Table.isForceReceive.getCursorKey(), model.isForceReceive() ? 1 : 0);
    values.put(DGroupModel_Table.bulletinCount.getCursorKey(), model.getBulletinCount());
    values.put(DGroupModel_Table.bulletinShowType.getCursorKey(), model.getBulletinShowType());
    values.put(DGroupModel_Table.msgReceiveType.getCursorKey(), model.getMsgReceiveType());
    if (model.getKeyword() != null) {
      values.put(DGroupModel_Table.keyword.getCursorKey(), model.getKeyword());
    } else {
      values.putNull(DGroupModel_Table.keyword.getCursorKey());
    }
    if (model.getActionParams() != null) {
      values.put(DGroupModel_Table.actionParams.getCursorKey(), model.getActionParams());
    } else {
      values.putNull(DGroupModel_Table.actionParams.getCursorKey());
    }
    // This is the same two-step conversion as for lastUpdatedDate, applied to the server-side
    // timestamp.
    Long form_lastUpdatedDateOnServer = null;
    if (model.getLastUpdatedDateOnServer() != null) {
      form_lastUpdatedDateOnServer = global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDateOnServer());
    }
    if (form_lastUpdatedDateOnServer != null) {
      values.put(DGroupModel_Table.lastUpdatedDateOnServer.getCursorKey(), form_lastUpdatedDateOnServer);
    } else {
      values.putNull(DGroupModel_Table.lastUpdatedDateOnServer.getCursorKey());
    }

    if (model.getRelatedAccountId() != null) {
      values.put(DGroupModel_Table.relatedAccountId.getCursorKey(), model.getRelatedAccountId());
    } else {
      values.putNull(DGroupModel_Table.relatedAccountId.getCursorKey());
    }
    if (model.getRelatedAccountName() != null) {
      values.put(DGroupModel_Table.relatedAccountName.getCursorKey(), model.getRelatedAccountName());
    } else {
      values.putNull(DGroupModel_Table.relatedAccountName.getCursorKey());
    }
    values.put(DGroupModel_Table.isSticky.getCursorKey(), model.isSticky() ? 1 : 0);
    values.put(DGroupModel_Table.isEnableFaceMsg.getCursorKey(), model.isEnableFaceMsg() ? 1 : 0);
    if (model.getBulletinId() != null) {
      values.put(DGroupModel_Table.bulletinId.getCursorKey(), model.getBulletinId());
    } else {
      values.putNull(DGroupModel_Table.bulletinId.getCursorKey());
    }
    if (model.getTitle() != null) {
      values.put(DGroupModel_Table.title.getCursorKey(), model.getTitle());
    } else {
      values.putNull(DGroupModel_Table.title.getCursorKey());
    }
    // This is the last of the 25 columns, at the end of both the insert query and the positional
    // bindings.
    values.put(DGroupModel_Table.showBulletinList.getCursorKey(), model.isShowBulletinList() ? 1 : 0);
  }

  /**
   * The same bindings as for insert are used here, with no column left out. An update built from
   * these values therefore rewrites every field, groupId included.
   */
  @Override
  public final void bindToContentValues(ContentValues values, DGroupModel model) {
    bindToInsertValues(values, model);
  }

  /**
   * Binds the fields to positions start+1 through start+25, one for each ? in
   * getInsertStatementQuery, in that text's column order. For example, with start 0, groupId goes
   * to 1, isPublic to 5 and showBulletinList to 25. Moving a column in the query without moving
   * its bind here would put values into the wrong columns.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DGroupModel model,
      int start) {
    // SQLite parameters are numbered from 1, so the first column uses start + 1 and not start.
    if (model.getGroupId() != null) {
      statement.bindString(start + 1, model.getGroupId());
    } else {
      statement.bindNull(start + 1);
    }
    if (model.getName() != null) {
      statement.bindString(start + 2, model.getName());
    } else {
      statement.bindNull(start + 2);
    }
    if (model.getAvatar() != null) {
      statement.bindString(start + 3, model.getAvatar());
    } else {
      statement.bindNull(start + 3);
    }
    // type is bound as a long to match its INTEGER column, and a primitive-like value has no null
    // branch here.
    statement.bindLong(start + 4, model.getType());
    statement.bindLong(start + 5, model.isPublic() ? 1 : 0);
    if (model.getOwnerId() != null) {
      statement.bindString(start + 6, model.getOwnerId());
    } else {
      statement.bindNull(start + 6);
    }
    if (model.getNotes() != null) {
      statement.bindString(start + 7, model.getNotes());
    } else {
      statement.bindNull(start + 7);
    }
    Long form_lastUpdatedDate = null;
    if (model.getLastUpdatedDate() != null) {
      form_lastUpdatedDate = global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (form_lastUpdatedDate != null) {
      statement.bindLong(start + 8, form_lastUpdatedDate);
    } else {
      // This matches the ContentValues path: a null date binds NULL, so both insert routes store
      // the same row.
      statement.bindNull(start + 8);
    }

    // isThirdGroup becomes 1 or 0 at position 9, the same encoding the ContentValues route uses.
    statement.bindLong(start + 9, model.isThirdGroup() ? 1 : 0);
    statement.bindLong(start + 10, model.getMaxMemberCount());
    if (model.getECode() != null) {
      statement.bindString(start + 11, model.getECode());
    } else {
      statement.bindNull(start + 11);
    }
    statement.bindLong(start + 12, model.isForceReceive() ? 1 : 0);
    statement.bindLong(start + 13, model.getBulletinCount());
    statement.bindLong(start + 14, model.getBulletinShowType());
    statement.bindLong(start + 15, model.getMsgReceiveType());
    if (model.getKeyword() != null) {
      statement.bindString(start + 16, model.getKeyword());
    } else {
      statement.bindNull(start + 16);
    }
    if (model.getActionParams() != null) {
      statement.bindString(start + 17, model.getActionParams());
    } else {
      statement.bindNull(start + 17);
    }
    // The server timestamp follows the same null rule as lastUpdatedDate, so both insert routes
    // agree for this column too.
    Long form_lastUpdatedDateOnServer = null;
    if (model.getLastUpdatedDateOnServer() != null) {
      form_lastUpdatedDateOnServer = global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDateOnServer());
    }
    if (form_lastUpdatedDateOnServer != null) {
      statement.bindLong(start + 18, form_lastUpdatedDateOnServer);
    } else {
      statement.bindNull(start + 18);
    }

    if (model.getRelatedAccountId() != null) {
      statement.bindString(start + 19, model.getRelatedAccountId());
    } else {
      statement.bindNull(start + 19);
    }
    if (model.getRelatedAccountName() != null) {
      statement.bindString(start + 20, model.getRelatedAccountName());
    } else {
      statement.bindNull(start + 20);
    }
    statement.bindLong(start + 21, model.isSticky() ? 1 : 0);
    statement.bindLong(start + 22, model.isEnableFaceMsg() ? 1 : 0);
    if (model.getBulletinId() != null) {
      statement.bindString(start + 23, model.getBulletinId());
    } else {
      statement.bindNull(start + 23);
    }
    if (model.getTitle() != null) {
      statement.bindString(start + 24, model.getTitle());
    } else {
      statement.bindNull(start + 24);
    }
    // Position 25 is the last placeholder. Adding a column means extending the query and
    // continuing the positions at 26.
    statement.bindLong(start + 25, model.isShowBulletinList() ? 1 : 0);
  }

  /**
   * Offset 0 makes the positions run from 1 to 25, exactly as in the insert query.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, DGroupModel model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    // The query lists 25 columns and 25 placeholders, and this column order is what fixes the
    // positions used in bindToInsertStatement.
    return "INSERT INTO `Groups`(`groupId`,`name`,`avatar`,`type`,`isPublic`,`ownerId`,`notes`,`lastUpdatedDate`,`isThirdGroup`,`maxMemberCount`,`eCode`,`isForceReceive`,`bulletinCount`,`bulletinShowType`,`msgReceiveType`,`keyword`,`actionParams`,`lastUpdatedDateOnServer`,`relatedAccountId`,`relatedAccountName`,`isSticky`,`isEnableFaceMsg`,`bulletinId`,`title`,`showBulletinList`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // The text is the same as getInsertStatementQuery, so a statement compiled from either one
    // takes identical bindings.
    return "INSERT INTO `Groups`(`groupId`,`name`,`avatar`,`type`,`isPublic`,`ownerId`,`notes`,`lastUpdatedDate`,`isThirdGroup`,`maxMemberCount`,`eCode`,`isForceReceive`,`bulletinCount`,`bulletinShowType`,`msgReceiveType`,`keyword`,`actionParams`,`lastUpdatedDateOnServer`,`relatedAccountId`,`relatedAccountName`,`isSticky`,`isEnableFaceMsg`,`bulletinId`,`title`,`showBulletinList`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // groupId is the only key column, so a plain INSERT of a second row with an existing groupId
    // breaks the PRIMARY KEY constraint. Strings are TEXT, while booleans and dates are INTEGER,
    // matching how the bind methods store them.
    return "CREATE TABLE IF NOT EXISTS `Groups`(`groupId` TEXT,`name` TEXT,`avatar` TEXT,`type` INTEGER,`isPublic` INTEGER,`ownerId` TEXT,`notes` TEXT,`lastUpdatedDate` INTEGER,`isThirdGroup` INTEGER,`maxMemberCount` INTEGER,`eCode` TEXT,`isForceReceive` INTEGER,`bulletinCount` INTEGER,`bulletinShowType` INTEGER,`msgReceiveType` INTEGER,`keyword` TEXT,`actionParams` TEXT,`lastUpdatedDateOnServer` INTEGER,`relatedAccountId` TEXT,`relatedAccountName` TEXT,`isSticky` INTEGER,`isEnableFaceMsg` INTEGER,`bulletinId` TEXT,`title` TEXT,`showBulletinList` INTEGER, PRIMARY KEY(`groupId`));";
  }

  /**
   * Looks up each column by name rather than position, so it works with any projection. If a
   * column is absent (index -1) or NULL, the field is reset to null, 0 or false. A query that
   * selects only groupId and name therefore still overwrites every other field of the given model
   * with these defaults.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, DGroupModel model) {
    int index_groupId = cursor.getColumnIndex("groupId");
    if (index_groupId != -1 && !cursor.isNull(index_groupId)) {
      model.setGroupId(cursor.getString(index_groupId));
    } else {
      model.setGroupId(null);
    }
    int index_name = cursor.getColumnIndex("name");
    if (index_name != -1 && !cursor.isNull(index_name)) {
      model.setName(cursor.getString(index_name));
    } else {
      model.setName(null);
    }
    int index_avatar = cursor.getColumnIndex("avatar");
    if (index_avatar != -1 && !cursor.isNull(index_avatar)) {
      model.setAvatar(cursor.getString(index_avatar));
    } else {
      model.setAvatar(null);
    }
    int index_type = cursor.getColumnIndex("type");
    // An absent column and a NULL both end up as 0, so after loading, a stored 0 cannot be told
    // apart from a missing value.
    if (index_type != -1 && !cursor.isNull(index_type)) {
      model.setType(cursor.getInt(index_type));
    } else {
      model.setType(0);
    }
    int index_isPublic = cursor.getColumnIndex("isPublic");
    if (index_isPublic != -1 && !cursor.isNull(index_isPublic)) {
      // Only exactly 1 reads as true, so a stored 2 or -1 would load as false. This adapter itself
      // only ever writes 1 or 0.
      model.setPublic(cursor.getInt(index_isPublic) == 1);
    } else {
      model.setPublic(false);
    }
    int index_ownerId = cursor.getColumnIndex("ownerId");
    if (index_ownerId != -1 && !cursor.isNull(index_ownerId)) {
      model.setOwnerId(cursor.getString(index_ownerId));
    } else {
      model.setOwnerId(null);
    }
    int index_notes = cursor.getColumnIndex("notes");
    if (index_notes != -1 && !cursor.isNull(index_notes)) {
      model.setNotes(cursor.getString(index_notes));
    } else {
      model.setNotes(null);
    }
    int index_lastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
    if (index_lastUpdatedDate != -1 && !cursor.isNull(index_lastUpdatedDate)) {
      // Rebuilds a Date from the stored long through the same converter that produced it on write.
      model.setLastUpdatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastUpdatedDate)));
    } else {
      model.setLastUpdatedDate(null);
    }
    int index_isThirdGroup = cursor.getColumnIndex("isThirdGroup");
    if (index_isThirdGroup != -1 && !cursor.isNull(index_isThirdGroup)) {
      model.setThirdGroup(cursor.getInt(index_isThirdGroup) == 1);
    } else {
      model.setThirdGroup(false);
    }
    int index_maxMemberCount = cursor.getColumnIndex("maxMemberCount");
    if (index_maxMemberCount != -1 && !cursor.isNull(index_maxMemberCount)) {
      // maxMemberCount falls back to 0 when the column is absent or NULL, the same as the other
      // integer fields.
      model.setMaxMemberCount(cursor.getInt(index_maxMemberCount));
    } else {
      model.setMaxMemberCount(0);
    }
    int index_eCode = cursor.getColumnIndex("eCode");
    if (index_eCode != -1 && !cursor.isNull(index_eCode)) {
      model.setECode(cursor.getString(index_eCode));
    } else {
      model.setECode(null);
    }
    int index_isForceReceive = cursor.getColumnIndex("isForceReceive");
    if (index_isForceReceive != -1 && !cursor.isNull(index_isForceReceive)) {
      model.setForceReceive(cursor.getInt(index_isForceReceive) == 1);
    } else {
      model.setForceReceive(false);
    }
    int index_bulletinCount = cursor.getColumnIndex("bulletinCount");
    if (index_bulletinCount != -1 && !cursor.isNull(index_bulletinCount)) {
      model.setBulletinCount(cursor.getInt(index_bulletinCount));
    } else {
      model.setBulletinCount(0);
    }
    int index_bulletinShowType = cursor.getColumnIndex("bulletinShowType");
    if (index_bulletinShowType != -1 && !cursor.isNull(index_bulletinShowType)) {
      model.setBulletinShowType(cursor.getInt(index_bulletinShowType));
    } else {
      model.setBulletinShowType(0);
    }
    int index_msgReceiveType = cursor.getColumnIndex("msgReceiveType");
    if (index_msgReceiveType != -1 && !cursor.isNull(index_msgReceiveType)) {
      model.setMsgReceiveType(cursor.getInt(index_msgReceiveType));
    } else {
      model.setMsgReceiveType(0);
    }
    int index_keyword = cursor.getColumnIndex("keyword");
    if (index_keyword != -1 && !cursor.isNull(index_keyword)) {
      model.setKeyword(cursor.getString(index_keyword));
    } else {
      model.setKeyword(null);
    }
    int index_actionParams = cursor.getColumnIndex("actionParams");
    if (index_actionParams != -1 && !cursor.isNull(index_actionParams)) {
      model.setActionParams(cursor.getString(index_actionParams));
    } else {
      model.setActionParams(null);
    }
    int index_lastUpdatedDateOnServer = cursor.getColumnIndex("lastUpdatedDateOnServer");
    if (index_lastUpdatedDateOnServer != -1 && !cursor.isNull(index_lastUpdatedDateOnServer)) {
      // This is the same reverse conversion for the server timestamp. A NULL column stays null
      // instead of becoming a Date built from 0.
      model.setLastUpdatedDateOnServer(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastUpdatedDateOnServer)));
    } else {
      model.setLastUpdatedDateOnServer(null);
    }
    int index_relatedAccountId = cursor.getColumnIndex("relatedAccountId");
    if (index_relatedAccountId != -1 && !cursor.isNull(index_relatedAccountId)) {
      model.setRelatedAccountId(cursor.getString(index_relatedAccountId));
    } else {
      model.setRelatedAccountId(null);
    }
    int index_relatedAccountName = cursor.getColumnIndex("relatedAccountName");
    if (index_relatedAccountName != -1 && !cursor.isNull(index_relatedAccountName)) {
      model.setRelatedAccountName(cursor.getString(index_relatedAccountName));
    } else {
      model.setRelatedAccountName(null);
    }
    int index_isSticky = cursor.getColumnIndex("isSticky");
    if (index_isSticky != -1 && !cursor.isNull(index_isSticky)) {
      model.setSticky(cursor.getInt(index_isSticky) == 1);
    } else {
      model.setSticky(false);
    }
    int index_isEnableFaceMsg = cursor.getColumnIndex("isEnableFaceMsg");
    if (index_isEnableFaceMsg != -1 && !cursor.isNull(index_isEnableFaceMsg)) {
      model.setEnableFaceMsg(cursor.getInt(index_isEnableFaceMsg) == 1);
    } else {
      model.setEnableFaceMsg(false);
    }
    int index_bulletinId = cursor.getColumnIndex("bulletinId");
    if (index_bulletinId != -1 && !cursor.isNull(index_bulletinId)) {
      model.setBulletinId(cursor.getString(index_bulletinId));
    } else {
      model.setBulletinId(null);
    }
    int index_title = cursor.getColumnIndex("title");
    if (index_title != -1 && !cursor.isNull(index_title)) {
      model.setTitle(cursor.getString(index_title));
    } else {
      model.setTitle(null);
    }
    int index_showBulletinList = cursor.getColumnIndex("showBulletinList");
    if (index_showBulletinList != -1 && !cursor.isNull(index_showBulletinList)) {
      // This is the last field loaded. Each of the 25 columns written by the bind methods has a
      // matching read in this method.
      model.setShowBulletinList(cursor.getInt(index_showBulletinList) == 1);
    } else {
      model.setShowBulletinList(false);
    }
  }

  /**
   * Runs SELECT COUNT(*) on `Groups`, filtered by the primary condition. Any count above 0 means a
   * row with this model's groupId is already stored. The database is queried on every call.
   */
  @Override
  public final boolean exists(DGroupModel model, DatabaseWrapper wrapper) {
    return new Select(Method.count())
    .from(DGroupModel.class)
    .where(getPrimaryConditionClause(model))
    .count(wrapper) > 0L;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DGroupModel model) {
    // Matching uses groupId alone, so two models that share a groupId but differ in other fields
    // refer to the same row.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DGroupModel_Table.groupId.eq(model.getGroupId()));
    return clause;
  }

  @Override
  public final DGroupModel newInstance() {
    // A plain constructor. Because loadFromCursor sets every field, no value set by this
    // constructor survives a load.
    return new DGroupModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // The name is passed unchanged to DGroupModel_Table, which owns the mapping from column name
    // to property.
    return DGroupModel_Table.getProperty(name);
  }
}
