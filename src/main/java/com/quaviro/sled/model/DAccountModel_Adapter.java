/*
 * Maps DAccountModel objects to and from rows of the NewAccount SQLite table through the DBFlow
 * ORM. The table has 28 columns keyed by accountId. Writes go two ways that must stay in step.
 * bindToInsertValues fills ContentValues by column name, and bindToInsertStatement binds the same
 * values by position into the 28-placeholder INSERT text. The column order there, in the INSERT
 * list and in the CREATE statement must therefore agree. loadFromCursor reverses the mapping;
 * dates and the menu array pass through the two converters fetched once in the constructor, and
 * booleans are stored as 1 or 0.
 */
package com.quaviro.sled.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.JSONArrayConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Date;

import org.json.JSONArray;

/**
 * Holds no state besides the two converters, and each method reads or writes only the model and
 * the container it is given, so one instance can serve every DAccountModel.
 */
public final class DAccountModel_Adapter extends ModelAdapter<DAccountModel> {
  /**
   * Turns java.util.Date values into the Long stored in the INTEGER columns createdDate and
   * lastUpdatedDate, and back again when loading.
   */
  private final DateConverter dateConverter;

  /**
   * Turns the menu JSONArray into the String stored in the TEXT column menu and back; no other
   * column uses it.
   */
  private final JSONArrayConverter jsonArrayConverter;

  /**
   * Both lookups are cast to concrete converter classes, so the holder must register a
   * DateConverter for Date and a JSONArrayConverter for JSONArray. Any other converter class
   * registered for those types makes this constructor throw ClassCastException.
   */
  public DAccountModel_Adapter(DatabaseHolder holder) {
    dateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
    jsonArrayConverter = (JSONArrayConverter)holder.getTypeConverterForClass(JSONArray.class);
  }

  @Override
  public final Class<DAccountModel> getModelClass() {
    return DAccountModel.class;
  }

  @Override
  public final String getTableName() {
    // Backticks quote the name for SQL. The same quoted name is repeated inside the INSERT and
    // CREATE strings below, so renaming the table means changing all of them together.
    return "`NewAccount`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    // Column metadata lives in DAccountModel_Table, which also supplies the cursor keys used below
    // and the accountId property used in the primary-key clause.
    return DAccountModel_Table.getAllColumnProperties();
  }

  /**
   * A null in a nullable field becomes an explicit putNull rather than an omitted key, so all 28
   * columns are always present in the ContentValues. An update built from them therefore clears
   * stored values instead of leaving them untouched. Primitive fields have no null state and are
   * written unconditionally.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, DAccountModel model) {
    if (model.getAccountId() != null) {
      values.put(DAccountModel_Table.accountId.getCursorKey(), model.getAccountId());
    } else {
      values.putNull(DAccountModel_Table.accountId.getCursorKey());
    }
    if (model.getName() != null) {
      values.put(DAccountModel_Table.name.getCursorKey(), model.getName());
    } else {
      values.putNull(DAccountModel_Table.name.getCursorKey());
    }
    if (model.getCode() != null) {
      values.put(DAccountModel_Table.code.getCursorKey(), model.getCode());
    } else {
      values.putNull(DAccountModel_Table.code.getCursorKey());
    }
    if (model.getIcon() != null) {
      values.put(DAccountModel_Table.icon.getCursorKey(), model.getIcon());
    } else {
      values.putNull(DAccountModel_Table.icon.getCursorKey());
    }
    // Booleans become 1 or 0 in INTEGER columns, and loadFromCursor reads them back by comparing
    // with 1.
    values.put(DAccountModel_Table.isEnabled.getCursorKey(), model.isEnabled() ? 1 : 0);
    if (model.getDescription() != null) {
      values.put(DAccountModel_Table.description.getCursorKey(), model.getDescription());
    } else {
      values.putNull(DAccountModel_Table.description.getCursorKey());
    }
    if (model.getCreatedBy() != null) {
      values.put(DAccountModel_Table.createdBy.getCursorKey(), model.getCreatedBy());
    } else {
      values.putNull(DAccountModel_Table.createdBy.getCursorKey());
    }
    // The null check runs before the converter, so the converter never receives null. A null date
    // reaches the putNull branch below.
    final Long refcreatedDate = model.getCreatedDate() != null ? dateConverter.getDBValue(model.getCreatedDate()) : null;
    if (refcreatedDate != null) {
      values.put(DAccountModel_Table.createdDate.getCursorKey(), refcreatedDate);
    } else {
      values.putNull(DAccountModel_Table.createdDate.getCursorKey());
    }
    if (model.getLastUpdatedBy() != null) {
      values.put(DAccountModel_Table.lastUpdatedBy.getCursorKey(), model.getLastUpdatedBy());
    } else {
      values.putNull(DAccountModel_Table.lastUpdatedBy.getCursorKey());
    }
    final Long reflastUpdatedDate = model.getLastUpdatedDate() != null ? dateConverter.getDBValue(model.getLastUpdatedDate()) : null;
    if (reflastUpdatedDate != null) {
      values.put(DAccountModel_Table.lastUpdatedDate.getCursorKey(), reflastUpdatedDate);
    } else {
      values.putNull(DAccountModel_Table.lastUpdatedDate.getCursorKey());
    }
    values.put(DAccountModel_Table.isNotifycation.getCursorKey(), model.isNotifycation() ? 1 : 0);
    // int fields such as invokeType cannot be null, so 0 is stored when the model never set them.
    // loadFromCursor also assigns 0 for a NULL column, so the two cases look the same after a
    // round trip.
    values.put(DAccountModel_Table.invokeType.getCursorKey(), model.getInvokeType());
    // menu is stored in the converter's String form. If the converter returns null even for a
    // non-null array, the column is still cleared through putNull.
    final String refmenu = model.getMenu() != null ? jsonArrayConverter.getDBValue(model.getMenu()) : null;
    if (refmenu != null) {
      values.put(DAccountModel_Table.menu.getCursorKey(), refmenu);
    } else {
      values.putNull(DAccountModel_Table.menu.getCursorKey());
    }
    values.put(DAccountModel_Table.isFollow.getCursorKey(), model.isFollow() ? 1 : 0);
    if (model.getNamePinYin() != null) {
      values.put(DAccountModel_Table.namePinYin.getCursorKey(), model.getNamePinYin());
    } else {
      values.putNull(DAccountModel_Table.namePinYin.getCursorKey());
    }
    if (model.getNamePY() != null) {
      values.put(DAccountModel_Table.namePY.getCursorKey(), model.getNamePY());
    } else {
      values.putNull(DAccountModel_Table.namePY.getCursorKey());
    }
    values.put(DAccountModel_Table.isSystem.getCursorKey(), model.isSystem() ? 1 : 0);
    values.put(DAccountModel_Table.isTerminalShow.getCursorKey(), model.isTerminalShow() ? 1 : 0);
    values.put(DAccountModel_Table.msgReceiveType.getCursorKey(), model.getMsgReceiveType());
    values.put(DAccountModel_Table.defaultReceiveScope.getCursorKey(), model.getDefaultReceiveScope());
    values.put(DAccountModel_Table.isForceReceive.getCursorKey(), model.isForceReceive() ? 1 : 0);
    values.put(DAccountModel_Table.grade.getCursorKey(), model.getGrade());
    // actionParams is stored verbatim as TEXT with no converter, unlike menu, which is also TEXT
    // but passes through jsonArrayConverter first.
    if (model.getActionParams() != null) {
      values.put(DAccountModel_Table.actionParams.getCursorKey(), model.getActionParams());
    } else {
      values.putNull(DAccountModel_Table.actionParams.getCursorKey());
    }
    values.put(DAccountModel_Table.isDeleted.getCursorKey(), model.isDeleted() ? 1 : 0);
    values.put(DAccountModel_Table.isSticky.getCursorKey(), model.isSticky() ? 1 : 0);
    values.put(DAccountModel_Table.isConfineFans.getCursorKey(), model.isConfineFans() ? 1 : 0);
    if (model.getECode() != null) {
      values.put(DAccountModel_Table.eCode.getCursorKey(), model.getECode());
    } else {
      values.putNull(DAccountModel_Table.eCode.getCursorKey());
    }
    values.put(DAccountModel_Table.isAllowReply.getCursorKey(), model.isAllowReply() ? 1 : 0);
  }

  /**
   * Update values share the insert mapping, so accountId is written on updates too, along with
   * every other column.
   */
  @Override
  public final void bindToContentValues(ContentValues values, DAccountModel model) {
    bindToInsertValues(values, model);
  }

  /**
   * Positions run from start + 1 to start + 28 because statement parameters are numbered from 1,
   * and start lets the caller shift the whole block. With start 0, accountId goes to ?1 and
   * isAllowReply to ?28; with start 5 they go to ?6 and ?33. The offsets follow the column list in
   * getInsertStatementQuery exactly, so adding or moving a column needs the same change there,
   * here and in bindToInsertValues.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DAccountModel model,
      int start) {
    if (model.getAccountId() != null) {
      statement.bindString(start + 1, model.getAccountId());
    } else {
      statement.bindNull(start + 1);
    }
    if (model.getName() != null) {
      statement.bindString(start + 2, model.getName());
    } else {
      statement.bindNull(start + 2);
    }
    if (model.getCode() != null) {
      statement.bindString(start + 3, model.getCode());
    } else {
      statement.bindNull(start + 3);
    }
    if (model.getIcon() != null) {
      statement.bindString(start + 4, model.getIcon());
    } else {
      statement.bindNull(start + 4);
    }
    statement.bindLong(start + 5, model.isEnabled() ? 1 : 0);
    if (model.getDescription() != null) {
      statement.bindString(start + 6, model.getDescription());
    } else {
      statement.bindNull(start + 6);
    }
    if (model.getCreatedBy() != null) {
      statement.bindString(start + 7, model.getCreatedBy());
    } else {
      statement.bindNull(start + 7);
    }
    // Uses the same null-before-convert order as bindToInsertValues, and the Long is unboxed only
    // in the non-null branch.
    final Long refcreatedDate = model.getCreatedDate() != null ? dateConverter.getDBValue(model.getCreatedDate()) : null;
    if (refcreatedDate != null) {
      statement.bindLong(start + 8, refcreatedDate);
    } else {
      statement.bindNull(start + 8);
    }
    if (model.getLastUpdatedBy() != null) {
      statement.bindString(start + 9, model.getLastUpdatedBy());
    } else {
      statement.bindNull(start + 9);
    }
    final Long reflastUpdatedDate = model.getLastUpdatedDate() != null ? dateConverter.getDBValue(model.getLastUpdatedDate()) : null;
    if (reflastUpdatedDate != null) {
      statement.bindLong(start + 10, reflastUpdatedDate);
    } else {
      statement.bindNull(start + 10);
    }
    statement.bindLong(start + 11, model.isNotifycation() ? 1 : 0);
    // Offset 12 matches invokeType, the twelfth name in the INSERT column list; it is bound as a
    // long even though the model value is an int.
    statement.bindLong(start + 12, model.getInvokeType());
    final String refmenu = model.getMenu() != null ? jsonArrayConverter.getDBValue(model.getMenu()) : null;
    if (refmenu != null) {
      statement.bindString(start + 13, refmenu);
    } else {
      statement.bindNull(start + 13);
    }
    statement.bindLong(start + 14, model.isFollow() ? 1 : 0);
    if (model.getNamePinYin() != null) {
      statement.bindString(start + 15, model.getNamePinYin());
    } else {
      statement.bindNull(start + 15);
    }
    if (model.getNamePY() != null) {
      statement.bindString(start + 16, model.getNamePY());
    } else {
      statement.bindNull(start + 16);
    }
    statement.bindLong(start + 17, model.isSystem() ? 1 : 0);
    statement.bindLong(start + 18, model.isTerminalShow() ? 1 : 0);
    statement.bindLong(start + 19, model.getMsgReceiveType());
    statement.bindLong(start + 20, model.getDefaultReceiveScope());
    statement.bindLong(start + 21, model.isForceReceive() ? 1 : 0);
    statement.bindLong(start + 22, model.getGrade());
    if (model.getActionParams() != null) {
      statement.bindString(start + 23, model.getActionParams());
    } else {
      statement.bindNull(start + 23);
    }
    statement.bindLong(start + 24, model.isDeleted() ? 1 : 0);
    statement.bindLong(start + 25, model.isSticky() ? 1 : 0);
    statement.bindLong(start + 26, model.isConfineFans() ? 1 : 0);
    // eCode at start + 27 matches `eCode`, the 27th column in the INSERT list, and isAllowReply
    // follows as the last of the 28.
    if (model.getECode() != null) {
      statement.bindString(start + 27, model.getECode());
    } else {
      statement.bindNull(start + 27);
    }
    statement.bindLong(start + 28, model.isAllowReply() ? 1 : 0);
  }

  /**
   * An offset of 0 places the values at ?1 through ?28, matching the plain INSERT text.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, DAccountModel model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    // The 28 names and 28 placeholders line up one to one with offsets 1 to 28 in
    // bindToInsertStatement. There is no conflict clause, so inserting a row whose accountId is
    // already stored violates the primary key and the insert fails.
    return "INSERT INTO `NewAccount`(`accountId`,`name`,`code`,`icon`,`isEnabled`,`description`,`createdBy`,`createdDate`,`lastUpdatedBy`,`lastUpdatedDate`,`isNotifycation`,`invokeType`,`menu`,`isFollow`,`namePinYin`,`namePY`,`isSystem`,`isTerminalShow`,`msgReceiveType`,`defaultReceiveScope`,`isForceReceive`,`grade`,`actionParams`,`isDeleted`,`isSticky`,`isConfineFans`,`eCode`,`isAllowReply`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Has the same text as getInsertStatementQuery, so a compiled statement bound through
    // bindToStatement uses identical positions.
    return "INSERT INTO `NewAccount`(`accountId`,`name`,`code`,`icon`,`isEnabled`,`description`,`createdBy`,`createdDate`,`lastUpdatedBy`,`lastUpdatedDate`,`isNotifycation`,`invokeType`,`menu`,`isFollow`,`namePinYin`,`namePY`,`isSystem`,`isTerminalShow`,`msgReceiveType`,`defaultReceiveScope`,`isForceReceive`,`grade`,`actionParams`,`isDeleted`,`isSticky`,`isConfineFans`,`eCode`,`isAllowReply`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Column types follow the bindings: strings and menu are TEXT, while booleans, ints and
    // converted dates are INTEGER. IF NOT EXISTS makes this a no-op when the table is already
    // present, so editing the column list here does not alter an existing table.
    return "CREATE TABLE IF NOT EXISTS `NewAccount`(`accountId` TEXT,`name` TEXT,`code` TEXT,`icon` TEXT,`isEnabled` INTEGER,`description` TEXT,`createdBy` TEXT,`createdDate` INTEGER,`lastUpdatedBy` TEXT,`lastUpdatedDate` INTEGER,`isNotifycation` INTEGER,`invokeType` INTEGER,`menu` TEXT,`isFollow` INTEGER,`namePinYin` TEXT,`namePY` TEXT,`isSystem` INTEGER,`isTerminalShow` INTEGER,`msgReceiveType` INTEGER,`defaultReceiveScope` INTEGER,`isForceReceive` INTEGER,`grade` INTEGER,`actionParams` TEXT,`isDeleted` INTEGER,`isSticky` INTEGER,`isConfineFans` INTEGER,`eCode` TEXT,`isAllowReply` INTEGER, PRIMARY KEY(`accountId`));";
  }

  /**
   * Looks up each column by name, so the cursor's column order does not matter, and the cursor
   * must already sit on a row. An absent column (index -1) and a NULL value are handled alike:
   * strings, dates and menu become null, booleans false, and ints 0. A cursor over only some
   * columns therefore overwrites the other fields with these defaults rather than keeping their
   * previous values.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, DAccountModel model) {
    final int accountIdIndex = cursor.getColumnIndex("accountId");
    if (accountIdIndex != -1 && !cursor.isNull(accountIdIndex)) {
      model.setAccountId(cursor.getString(accountIdIndex));
    } else {
      model.setAccountId(null);
    }
    final int nameIndex = cursor.getColumnIndex("name");
    if (nameIndex != -1 && !cursor.isNull(nameIndex)) {
      model.setName(cursor.getString(nameIndex));
    } else {
      model.setName(null);
    }
    final int codeIndex = cursor.getColumnIndex("code");
    if (codeIndex != -1 && !cursor.isNull(codeIndex)) {
      model.setCode(cursor.getString(codeIndex));
    } else {
      model.setCode(null);
    }
    final int iconIndex = cursor.getColumnIndex("icon");
    if (iconIndex != -1 && !cursor.isNull(iconIndex)) {
      model.setIcon(cursor.getString(iconIndex));
    } else {
      model.setIcon(null);
    }
    final int isEnabledIndex = cursor.getColumnIndex("isEnabled");
    if (isEnabledIndex != -1 && !cursor.isNull(isEnabledIndex)) {
      // Only exactly 1 reads as true, so a stored 2 or -1 loads as false.
      model.setEnabled(cursor.getInt(isEnabledIndex) == 1);
    } else {
      model.setEnabled(false);
    }
    final int descriptionIndex = cursor.getColumnIndex("description");
    if (descriptionIndex != -1 && !cursor.isNull(descriptionIndex)) {
      model.setDescription(cursor.getString(descriptionIndex));
    } else {
      model.setDescription(null);
    }
    final int createdByIndex = cursor.getColumnIndex("createdBy");
    if (createdByIndex != -1 && !cursor.isNull(createdByIndex)) {
      model.setCreatedBy(cursor.getString(createdByIndex));
    } else {
      model.setCreatedBy(null);
    }
    final int createdDateIndex = cursor.getColumnIndex("createdDate");
    if (createdDateIndex != -1 && !cursor.isNull(createdDateIndex)) {
    	// Rebuilds the Date from the stored Long through the same converter that wrote it.
    	model.setCreatedDate(dateConverter.getModelValue(cursor.getLong(createdDateIndex)));
    } else {
      model.setCreatedDate(null);
    }
    final int lastUpdatedByIndex = cursor.getColumnIndex("lastUpdatedBy");
    if (lastUpdatedByIndex != -1 && !cursor.isNull(lastUpdatedByIndex)) {
      model.setLastUpdatedBy(cursor.getString(lastUpdatedByIndex));
    } else {
      model.setLastUpdatedBy(null);
    }
    final int lastUpdatedDateIndex = cursor.getColumnIndex("lastUpdatedDate");
    if (lastUpdatedDateIndex != -1 && !cursor.isNull(lastUpdatedDateIndex)) {
    	model.setLastUpdatedDate(dateConverter.getModelValue(cursor.getLong(lastUpdatedDateIndex)));
    } else {
      model.setLastUpdatedDate(null);
    }
    final int isNotifycationIndex = cursor.getColumnIndex("isNotifycation");
    if (isNotifycationIndex != -1 && !cursor.isNull(isNotifycationIndex)) {
      model.setNotifycation(cursor.getInt(isNotifycationIndex) == 1);
    } else {
      model.setNotifycation(false);
    }
    final int invokeTypeIndex = cursor.getColumnIndex("invokeType");
    if (invokeTypeIndex != -1 && !cursor.isNull(invokeTypeIndex)) {
      // An int column holding NULL loads as 0, which is indistinguishable from a stored 0.
      model.setInvokeType(cursor.getInt(invokeTypeIndex));
    } else {
      model.setInvokeType(0);
    }
    final int menuIndex = cursor.getColumnIndex("menu");
    if (menuIndex != -1 && !cursor.isNull(menuIndex)) {
      // Parses the stored string back into a JSONArray through the converter's getModelValue,
      // which decides how malformed text is handled.
      model.setMenu(jsonArrayConverter.getModelValue(cursor.getString(menuIndex)));
    } else {
      model.setMenu(null);
    }
    final int isFollowIndex = cursor.getColumnIndex("isFollow");
    if (isFollowIndex != -1 && !cursor.isNull(isFollowIndex)) {
      model.setFollow(cursor.getInt(isFollowIndex) == 1);
    } else {
      model.setFollow(false);
    }
    final int namePinYinIndex = cursor.getColumnIndex("namePinYin");
    if (namePinYinIndex != -1 && !cursor.isNull(namePinYinIndex)) {
      model.setNamePinYin(cursor.getString(namePinYinIndex));
    } else {
      model.setNamePinYin(null);
    }
    final int namePYIndex = cursor.getColumnIndex("namePY");
    if (namePYIndex != -1 && !cursor.isNull(namePYIndex)) {
      model.setNamePY(cursor.getString(namePYIndex));
    } else {
      model.setNamePY(null);
    }
    final int isSystemIndex = cursor.getColumnIndex("isSystem");
    if (isSystemIndex != -1 && !cursor.isNull(isSystemIndex)) {
      model.setSystem(cursor.getInt(isSystemIndex) == 1);
    } else {
      model.setSystem(false);
    }
    final int isTerminalShowIndex = cursor.getColumnIndex("isTerminalShow");
    if (isTerminalShowIndex != -1 && !cursor.isNull(isTerminalShowIndex)) {
      model.setTerminalShow(cursor.getInt(isTerminalShowIndex) == 1);
    } else {
      model.setTerminalShow(false);
    }
    final int msgReceiveTypeIndex = cursor.getColumnIndex("msgReceiveType");
    if (msgReceiveTypeIndex != -1 && !cursor.isNull(msgReceiveTypeIndex)) {
      model.setMsgReceiveType(cursor.getInt(msgReceiveTypeIndex));
    } else {
      model.setMsgReceiveType(0);
    }
    final int defaultReceiveScopeIndex = cursor.getColumnIndex("defaultReceiveScope");
    if (defaultReceiveScopeIndex != -1 && !cursor.isNull(defaultReceiveScopeIndex)) {
      model.setDefaultReceiveScope(cursor.getInt(defaultReceiveScopeIndex));
    } else {
      model.setDefaultReceiveScope(0);
    }
    final int isForceReceiveIndex = cursor.getColumnIndex("isForceReceive");
    if (isForceReceiveIndex != -1 && !cursor.isNull(isForceReceiveIndex)) {
      model.setForceReceive(cursor.getInt(isForceReceiveIndex) == 1);
    } else {
      model.setForceReceive(false);
    }
    final int gradeIndex = cursor.getColumnIndex("grade");
    if (gradeIndex != -1 && !cursor.isNull(gradeIndex)) {
      model.setGrade(cursor.getInt(gradeIndex));
    } else {
      model.setGrade(0);
    }
    final int actionParamsIndex = cursor.getColumnIndex("actionParams");
    if (actionParamsIndex != -1 && !cursor.isNull(actionParamsIndex)) {
      model.setActionParams(cursor.getString(actionParamsIndex));
    } else {
      model.setActionParams(null);
    }
    final int isDeletedIndex = cursor.getColumnIndex("isDeleted");
    if (isDeletedIndex != -1 && !cursor.isNull(isDeletedIndex)) {
      model.setDeleted(cursor.getInt(isDeletedIndex) == 1);
    } else {
      model.setDeleted(false);
    }
    final int isStickyIndex = cursor.getColumnIndex("isSticky");
    if (isStickyIndex != -1 && !cursor.isNull(isStickyIndex)) {
      model.setSticky(cursor.getInt(isStickyIndex) == 1);
    } else {
      model.setSticky(false);
    }
    final int isConfineFansIndex = cursor.getColumnIndex("isConfineFans");
    if (isConfineFansIndex != -1 && !cursor.isNull(isConfineFansIndex)) {
      model.setConfineFans(cursor.getInt(isConfineFansIndex) == 1);
    } else {
      model.setConfineFans(false);
    }
    final int eCodeIndex = cursor.getColumnIndex("eCode");
    if (eCodeIndex != -1 && !cursor.isNull(eCodeIndex)) {
      model.setECode(cursor.getString(eCodeIndex));
    } else {
      model.setECode(null);
    }
    final int isAllowReplyIndex = cursor.getColumnIndex("isAllowReply");
    if (isAllowReplyIndex != -1 && !cursor.isNull(isAllowReplyIndex)) {
      model.setAllowReply(cursor.getInt(isAllowReplyIndex) == 1);
    } else {
      model.setAllowReply(false);
    }
  }

  /**
   * Counts the rows that match the accountId clause and reports a match when the count is above
   * zero, so no field other than accountId affects the result.
   */
  @Override
  public final boolean exists(DAccountModel model, DatabaseWrapper wrapper) {
    return new Select(Method.count()).from(DAccountModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  /**
   * The primary key is accountId alone, so the clause holds one equality condition. Two models
   * with the same accountId therefore match the same row.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(DAccountModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DAccountModel_Table.accountId.eq(model.getAccountId()));
    return clause;
  }

  /**
   * Relies on DAccountModel having a no-argument constructor; loadFromCursor then fills in the
   * fresh instance.
   */
  @Override
  public final DAccountModel newInstance() {
    return new DAccountModel();
  }

  /**
   * Delegates the lookup by column name to DAccountModel_Table, which also defines what an unknown
   * name returns.
   */
  @Override
  public final BaseProperty getProperty(String name) {
    return DAccountModel_Table.getProperty(name);
  }
}
