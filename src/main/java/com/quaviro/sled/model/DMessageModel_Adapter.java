/*
 * Maps DMessageModel objects to and from rows of the SQLite table new_message for the DBFlow
 * library, covering 36 columns keyed by msg_id. Writes go through either bindToInsertValues, which
 * fills ContentValues keyed by column name, or bindToInsertStatement, which fills the positional ?
 * slots of the insert query. Reads go through loadFromCursor, which looks up each column by name.
 * The column order in the insert query, the creation query and the statement bindings is the same,
 * so adding or moving a column means changing all three together. Two fields pass through type
 * converters taken from the database holder at construction: the send time as a Date and the local
 * extra info as a JSONObject.
 */
package com.quaviro.sled.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.JSONObjectConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Date;

import org.json.JSONObject;

/**
 * Holds no per-row state, only the two converters, so one instance can serve every row of the
 * table; each method works only on the model and the target passed to it.
 */
public final class DMessageModel_Adapter extends ModelAdapter<DMessageModel> {
  /**
   * Turns the JSONObject from localExtraInfo into the TEXT stored in local_extra_info and back;
   * both write paths and loadFromCursor use it.
   */
  private final JSONObjectConverter global_typeConverterJSONObjectConverter;

  /**
   * Turns the sendTime Date into the INTEGER stored in send_time and back; both write paths and
   * loadFromCursor use it.
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * The casts need the holder's converters for JSONObject and Date to be exactly these converter
   * classes, or construction throws ClassCastException. If the holder returns null for either one,
   * the field stays null, and the first non-null date or JSON value to be written or read fails
   * with NullPointerException.
   */
  public DMessageModel_Adapter(DatabaseHolder holder) {
    global_typeConverterJSONObjectConverter = (JSONObjectConverter)holder.getTypeConverterForClass(JSONObject.class);
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DMessageModel> getModelClass() {
    return DMessageModel.class;
  }

  @Override
  public final String getTableName() {
    // The backticks quote the name so SQL built from it treats it as an identifier; the literal
    // queries below use the same quoted name.
    return "`new_message`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    // Delegates to the companion table class, so the column list is defined in one place.
    return DMessageModel_Table.getAllColumnProperties();
  }

  /**
   * Fills values with one entry per column, keyed by each property's cursor key. Nullable String
   * fields are written as an explicit NULL rather than left out, so all 36 keys are present in
   * values whatever the model holds. msgId is the primary key, yet here it is handled like any
   * other nullable string, and nothing in this method rejects a null id.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, DMessageModel model) {
    if (model.getMsgId() != null) {
      values.put(DMessageModel_Table.msg_id.getCursorKey(),
          model.getMsgId());
    } else {
      values.putNull(DMessageModel_Table.msg_id.getCursorKey());
    }
    if (model.getFromId() != null) {
      values.put(DMessageModel_Table.from_id.getCursorKey(),
          model.getFromId());
    } else {
      values.putNull(DMessageModel_Table.from_id.getCursorKey());
    }
    if (model.getFromName() != null) {
      values.put(DMessageModel_Table.from_name.getCursorKey(),
          model.getFromName());
    } else {
      values.putNull(DMessageModel_Table.from_name.getCursorKey());
    }
    // fromType is a primitive int, so no null check is needed, and the value is stored as is.
    values.put(DMessageModel_Table.from_type.getCursorKey(),
          model.getFromType());
    if (model.getToId() != null) {
      values.put(DMessageModel_Table.to_id.getCursorKey(),
          model.getToId());
    } else {
      values.putNull(DMessageModel_Table.to_id.getCursorKey());
    }
    if (model.getToName() != null) {
      values.put(DMessageModel_Table.to_name.getCursorKey(),
          model.getToName());
    } else {
      values.putNull(DMessageModel_Table.to_name.getCursorKey());
    }
    values.put(DMessageModel_Table.to_type.getCursorKey(),
          model.getToType());
    values.put(DMessageModel_Table.msg_type.getCursorKey(),
          model.getMsgType());
    // A null sendTime skips the converter. Unlike the other nullable fields, it is then written as
    // 0 rather than NULL, so send_time is never NULL after an insert through this adapter.
    Long refsendTime = model.getSendTime() != null ? global_typeConverterDateConverter.getDBValue(model.getSendTime()) : null;
    if (refsendTime != null) {
      values.put(DMessageModel_Table.send_time.getCursorKey(),
          refsendTime);
    } else {
      values.put(DMessageModel_Table.send_time.getCursorKey(),
          0);
    }
    if (model.getContent() != null) {
      values.put(DMessageModel_Table.content.getCursorKey(),
          model.getContent());
    } else {
      values.putNull(DMessageModel_Table.content.getCursorKey());
    }
    // createdTime is a long written with no converter; a caller that needs a time here must supply
    // the number itself.
    values.put(DMessageModel_Table.created_time.getCursorKey(),
          model.getCreatedTime());
    if (model.getTalkWithCompany() != null) {
      values.put(DMessageModel_Table.talk_with_company.getCursorKey(),
          model.getTalkWithCompany());
    } else {
      values.putNull(DMessageModel_Table.talk_with_company.getCursorKey());
    }
    if (model.getTalkWithId() != null) {
      values.put(DMessageModel_Table.talk_with_id.getCursorKey(),
          model.getTalkWithId());
    } else {
      values.putNull(DMessageModel_Table.talk_with_id.getCursorKey());
    }
    if (model.getTalkWithName() != null) {
      values.put(DMessageModel_Table.talk_with_name.getCursorKey(),
          model.getTalkWithName());
    } else {
      values.putNull(DMessageModel_Table.talk_with_name.getCursorKey());
    }
    values.put(DMessageModel_Table.talk_with_type.getCursorKey(),
          model.getTalkWithType());
    // Booleans are stored as 1 or 0. loadFromCursor maps only 1 back to true, so values written
    // here round-trip exactly.
    values.put(DMessageModel_Table.is_read.getCursorKey(),
          model.isRead() ? 1 : 0);
    values.put(DMessageModel_Table.send_status.getCursorKey(),
          model.getSendStatus());
    values.put(DMessageModel_Table.is_received.getCursorKey(),
          model.isReceived() ? 1 : 0);
    if (model.getKeyword() != null) {
      values.put(DMessageModel_Table.keyword.getCursorKey(),
          model.getKeyword());
    } else {
      values.putNull(DMessageModel_Table.keyword.getCursorKey());
    }
    if (model.getFilePath() != null) {
      values.put(DMessageModel_Table.file_path.getCursorKey(),
          model.getFilePath());
    } else {
      values.putNull(DMessageModel_Table.file_path.getCursorKey());
    }
    if (model.getThumbnailPath() != null) {
      values.put(DMessageModel_Table.thumbnail_path.getCursorKey(),
          model.getThumbnailPath());
    } else {
      values.putNull(DMessageModel_Table.thumbnail_path.getCursorKey());
    }
    values.put(DMessageModel_Table.is_voice_played.getCursorKey(),
          model.isPlayed() ? 1 : 0);
    values.put(DMessageModel_Table.receipt_status.getCursorKey(),
          model.getReceiptStatus());
    if (model.getFromCompany() != null) {
      values.put(DMessageModel_Table.from_company.getCursorKey(),
          model.getFromCompany());
    } else {
      values.putNull(DMessageModel_Table.from_company.getCursorKey());
    }
    if (model.getToCompany() != null) {
      values.put(DMessageModel_Table.to_company.getCursorKey(),
          model.getToCompany());
    } else {
      values.putNull(DMessageModel_Table.to_company.getCursorKey());
    }
    values.put(DMessageModel_Table.is_visible.getCursorKey(),
          model.isVisible() ? 1 : 0);
    values.put(DMessageModel_Table.is_count_unread.getCursorKey(),
          model.isCountUnread() ? 1 : 0);
    values.put(DMessageModel_Table.is_need_read_receipt.getCursorKey(),
          model.isNeedReadReceipt() ? 1 : 0);
    values.put(DMessageModel_Table.is_delete_after_read.getCursorKey(),
          model.isDeleteAfterRead() ? 1 : 0);
    if (model.getAtUserIds() != null) {
      values.put(DMessageModel_Table.at_user_ids.getCursorKey(),
          model.getAtUserIds());
    } else {
      values.putNull(DMessageModel_Table.at_user_ids.getCursorKey());
    }
    if (model.getToDeviceTypes() != null) {
      values.put(DMessageModel_Table.to_device_types.getCursorKey(),
          model.getToDeviceTypes());
    } else {
      values.putNull(DMessageModel_Table.to_device_types.getCursorKey());
    }
    // isReadOnScreen is kept as an int rather than a boolean, so any int value is stored unchanged
    // instead of being squeezed into 1 or 0.
    values.put(DMessageModel_Table.is_readed_on_screen.getCursorKey(),
          model.getIsReadOnScreen());
    if (model.getReplyMsgId() != null) {
      values.put(DMessageModel_Table.reply_msg_id.getCursorKey(),
          model.getReplyMsgId());
    } else {
      values.putNull(DMessageModel_Table.reply_msg_id.getCursorKey());
    }
    values.put(DMessageModel_Table.is_hint_4_old_client.getCursorKey(),
          model.isHint4OldClient() ? 1 : 0);
    // The JSON is stored as text from the converter. If the converter returns null for a non-null
    // object, the column becomes NULL, just as it does for a null object.
    String refslocalExtraInfo = model.getLocalExtraInfo() != null ? global_typeConverterJSONObjectConverter.getDBValue(model.getLocalExtraInfo()) : null;
    if (refslocalExtraInfo != null) {
      values.put(DMessageModel_Table.local_extra_info.getCursorKey(),
          refslocalExtraInfo);
    } else {
      values.putNull(DMessageModel_Table.local_extra_info.getCursorKey());
    }
    if (model.getEncryptedContent() != null) {
      values.put(DMessageModel_Table.encrypted_content.getCursorKey(),
          model.getEncryptedContent());
    } else {
      values.putNull(DMessageModel_Table.encrypted_content.getCursorKey());
    }
  }

  /**
   * Reuses the insert mapping, so the values on this path also carry msg_id, the primary key,
   * alongside every other column.
   */
  @Override
  public final void bindToContentValues(ContentValues values, DMessageModel model) {
    bindToInsertValues(values, model);
  }

  /**
   * Binds the 36 values to the ? slots of getInsertStatementQuery, where slot n+start holds the
   * n-th column of that query. With start 0, msg_id goes to slot 1 and encrypted_content to slot
   * 36; with start 2 they go to slots 3 and 38. A null string binds NULL rather than being
   * skipped, so every column still takes its slot and later indexes do not shift.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DMessageModel model,
      int start) {
    if (model.getMsgId() != null) {
      statement.bindString(1 + start, model.getMsgId());
    } else {
      statement.bindNull(1 + start);
    }
    if (model.getFromId() != null) {
      statement.bindString(2 + start, model.getFromId());
    } else {
      statement.bindNull(2 + start);
    }
    if (model.getFromName() != null) {
      statement.bindString(3 + start, model.getFromName());
    } else {
      statement.bindNull(3 + start);
    }
    // fromType and the other int fields bind through bindLong, which widens the int without loss.
    statement.bindLong(4 + start, model.getFromType());
    if (model.getToId() != null) {
      statement.bindString(5 + start, model.getToId());
    } else {
      statement.bindNull(5 + start);
    }
    if (model.getToName() != null) {
      statement.bindString(6 + start, model.getToName());
    } else {
      statement.bindNull(6 + start);
    }
    statement.bindLong(7 + start, model.getToType());
    statement.bindLong(8 + start, model.getMsgType());
    // Follows the same rule as the ContentValues path: a null sendTime binds 0, so both write
    // paths store the same value for the same model.
    Long refsendTime = model.getSendTime() != null ? global_typeConverterDateConverter.getDBValue(model.getSendTime()) : null;
    if (refsendTime != null) {
      statement.bindLong(9 + start, refsendTime);
    } else {
      statement.bindLong(9 + start, 0);
    }
    if (model.getContent() != null) {
      statement.bindString(10 + start, model.getContent());
    } else {
      statement.bindNull(10 + start);
    }
    statement.bindLong(11 + start, model.getCreatedTime());
    if (model.getTalkWithCompany() != null) {
      statement.bindString(12 + start, model.getTalkWithCompany());
    } else {
      statement.bindNull(12 + start);
    }
    if (model.getTalkWithId() != null) {
      statement.bindString(13 + start, model.getTalkWithId());
    } else {
      statement.bindNull(13 + start);
    }
    if (model.getTalkWithName() != null) {
      statement.bindString(14 + start, model.getTalkWithName());
    } else {
      statement.bindNull(14 + start);
    }
    statement.bindLong(15 + start, model.getTalkWithType());
    // Binds 1 or 0, matching the ContentValues path, so a row looks the same whichever write path
    // produced it.
    statement.bindLong(16 + start, model.isRead() ? 1 : 0);
    statement.bindLong(17 + start, model.getSendStatus());
    statement.bindLong(18 + start, model.isReceived() ? 1 : 0);
    if (model.getKeyword() != null) {
      statement.bindString(19 + start, model.getKeyword());
    } else {
      statement.bindNull(19 + start);
    }
    if (model.getFilePath() != null) {
      statement.bindString(20 + start, model.getFilePath());
    } else {
      statement.bindNull(20 + start);
    }
    if (model.getThumbnailPath() != null) {
      statement.bindString(21 + start, model.getThumbnailPath());
    } else {
      statement.bindNull(21 + start);
    }
    statement.bindLong(22 + start, model.isPlayed() ? 1 : 0);
    statement.bindLong(23 + start, model.getReceiptStatus());
    if (model.getFromCompany() != null) {
      statement.bindString(24 + start, model.getFromCompany());
    } else {
      statement.bindNull(24 + start);
    }
    if (model.getToCompany() != null) {
      statement.bindString(25 + start, model.getToCompany());
    } else {
      statement.bindNull(25 + start);
    }
    statement.bindLong(26 + start, model.isVisible() ? 1 : 0);
    statement.bindLong(27 + start, model.isCountUnread() ? 1 : 0);
    statement.bindLong(28 + start, model.isNeedReadReceipt() ? 1 : 0);
    statement.bindLong(29 + start, model.isDeleteAfterRead() ? 1 : 0);
    if (model.getAtUserIds() != null) {
      statement.bindString(30 + start, model.getAtUserIds());
    } else {
      statement.bindNull(30 + start);
    }
    if (model.getToDeviceTypes() != null) {
      statement.bindString(31 + start, model.getToDeviceTypes());
    } else {
      statement.bindNull(31 + start);
    }
    statement.bindLong(32 + start, model.getIsReadOnScreen());
    if (model.getReplyMsgId() != null) {
      statement.bindString(33 + start, model.getReplyMsgId());
    } else {
      statement.bindNull(33 + start);
    }
    statement.bindLong(34 + start, model.isHint4OldClient() ? 1 : 0);
    // Slot 35 is tied to the column order of the insert query, where local_extra_info is the 35th
    // name; moving the column there means renumbering here.
    String refslocalExtraInfo = model.getLocalExtraInfo() != null ? global_typeConverterJSONObjectConverter.getDBValue(model.getLocalExtraInfo()) : null;
    if (refslocalExtraInfo != null) {
      statement.bindString(35 + start, refslocalExtraInfo);
    } else {
      statement.bindNull(35 + start);
    }
    if (model.getEncryptedContent() != null) {
      statement.bindString(36 + start, model.getEncryptedContent());
    } else {
      statement.bindNull(36 + start);
    }
  }

  /**
   * Uses offset 0, so the slots line up with a statement whose only placeholders are this table's
   * 36.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, DMessageModel model) {
    bindToInsertStatement(statement, model, 0);
  }

  /**
   * The order of this column list defines the slot numbers used by bindToInsertStatement, so the
   * 36 names and 36 placeholders must stay equal in count and order. This is a plain INSERT, so a
   * row whose msg_id is already present conflicts with the PRIMARY KEY of the creation query
   * rather than replacing the old row.
   */
  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `new_message`(`msg_id`,`from_id`,`from_name`,`from_type`,`to_id`,`to_name`,`to_type`,`msg_type`,`send_time`,`content`,`created_time`,`talk_with_company`,`talk_with_id`,`talk_with_name`,`talk_with_type`,`is_read`,`send_status`,`is_received`,`keyword`,`file_path`,`thumbnail_path`,`is_voice_played`,`receipt_status`,`from_company`,`to_company`,`is_visible`,`is_count_unread`,`is_need_read_receipt`,`is_delete_after_read`,`at_user_ids`,`to_device_types`,`is_readed_on_screen`,`reply_msg_id`,`is_hint_4_old_client`,`local_extra_info`,`encrypted_content`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * Holds the same text as the insert query, so the compiled-statement path uses the same slot
   * layout as bindToInsertStatement.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `new_message`(`msg_id`,`from_id`,`from_name`,`from_type`,`to_id`,`to_name`,`to_type`,`msg_type`,`send_time`,`content`,`created_time`,`talk_with_company`,`talk_with_id`,`talk_with_name`,`talk_with_type`,`is_read`,`send_status`,`is_received`,`keyword`,`file_path`,`thumbnail_path`,`is_voice_played`,`receipt_status`,`from_company`,`to_company`,`is_visible`,`is_count_unread`,`is_need_read_receipt`,`is_delete_after_read`,`at_user_ids`,`to_device_types`,`is_readed_on_screen`,`reply_msg_id`,`is_hint_4_old_client`,`local_extra_info`,`encrypted_content`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * IF NOT EXISTS lets this run against a database that already has the table without error, but
   * an existing table keeps whatever columns it already had. msg_id is the only key column, which
   * matches getPrimaryConditionClause.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `new_message`(`msg_id` TEXT,`from_id` TEXT,`from_name` TEXT,`from_type` INTEGER,`to_id` TEXT,`to_name` TEXT,`to_type` INTEGER,`msg_type` INTEGER,`send_time` INTEGER,`content` TEXT,`created_time` INTEGER,`talk_with_company` TEXT,`talk_with_id` TEXT,`talk_with_name` TEXT,`talk_with_type` INTEGER,`is_read` INTEGER,`send_status` INTEGER,`is_received` INTEGER,`keyword` TEXT,`file_path` TEXT,`thumbnail_path` TEXT,`is_voice_played` INTEGER,`receipt_status` INTEGER,`from_company` TEXT,`to_company` TEXT,`is_visible` INTEGER,`is_count_unread` INTEGER,`is_need_read_receipt` INTEGER,`is_delete_after_read` INTEGER,`at_user_ids` TEXT,`to_device_types` TEXT,`is_readed_on_screen` INTEGER,`reply_msg_id` TEXT,`is_hint_4_old_client` INTEGER,`local_extra_info` TEXT,`encrypted_content` TEXT, PRIMARY KEY(`msg_id`));";
  }

  /**
   * Copies the current cursor row into model. Columns are looked up by name, so the cursor's
   * column order does not matter, and a query that selects only some columns still loads. A
   * missing column (index -1) and a NULL value both fall back to null for objects, 0 for numbers
   * and false for booleans. Every field is assigned on every branch, so a model reused for several
   * rows keeps no value from an earlier row.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, DMessageModel model) {

    int indexmsg_id = cursor.getColumnIndex("msg_id");
    // The -1 test comes first so that the short-circuit keeps isNull from ever being called with
    // an index that names no column.
    if (indexmsg_id != -1 && !cursor.isNull(indexmsg_id)) {
      model.setMsgId(cursor.getString(indexmsg_id));
    } else {
      model.setMsgId(null);
    }

    int indexfrom_id = cursor.getColumnIndex("from_id");
    if (indexfrom_id != -1 && !cursor.isNull(indexfrom_id)) {
      model.setFromId(cursor.getString(indexfrom_id));
    } else {
      model.setFromId(null);
    }

    int indexfrom_name = cursor.getColumnIndex("from_name");
    if (indexfrom_name != -1 && !cursor.isNull(indexfrom_name)) {
      model.setFromName(cursor.getString(indexfrom_name));
    } else {
      model.setFromName(null);
    }

    int indexfrom_type = cursor.getColumnIndex("from_type");
    if (indexfrom_type != -1 && !cursor.isNull(indexfrom_type)) {
      model.setFromType(cursor.getInt(indexfrom_type));
    } else {
      model.setFromType(0);
    }

    int indexto_id = cursor.getColumnIndex("to_id");
    if (indexto_id != -1 && !cursor.isNull(indexto_id)) {
      model.setToId(cursor.getString(indexto_id));
    } else {
      model.setToId(null);
    }

    int indexto_name = cursor.getColumnIndex("to_name");
    if (indexto_name != -1 && !cursor.isNull(indexto_name)) {
      model.setToName(cursor.getString(indexto_name));
    } else {
      model.setToName(null);
    }

    int indexto_type = cursor.getColumnIndex("to_type");
    if (indexto_type != -1 && !cursor.isNull(indexto_type)) {
      model.setToType(cursor.getInt(indexto_type));
    } else {
      model.setToType(0);
    }

    int indexmsg_type = cursor.getColumnIndex("msg_type");
    if (indexmsg_type != -1 && !cursor.isNull(indexmsg_type)) {
      model.setMsgType(cursor.getInt(indexmsg_type));
    } else {
      model.setMsgType(0);
    }

    int indexsend_time = cursor.getColumnIndex("send_time");
    if (indexsend_time != -1 && !cursor.isNull(indexsend_time)) {
      // Only a NULL or absent column gives back null. A row written by this adapter with a null
      // sendTime holds 0 here, and that 0 goes through the date converter instead of restoring
      // null.
      model.setSendTime(global_typeConverterDateConverter.getModelValue(cursor.getLong(indexsend_time)));
    } else {
      model.setSendTime(null);
    }

    int indexcontent = cursor.getColumnIndex("content");
    if (indexcontent != -1 && !cursor.isNull(indexcontent)) {
      model.setContent(cursor.getString(indexcontent));
    } else {
      model.setContent(null);
    }

    int indexcreated_time = cursor.getColumnIndex("created_time");
    if (indexcreated_time != -1 && !cursor.isNull(indexcreated_time)) {
      // created_time is read with getLong, unlike the int columns, so values outside the int range
      // survive the round trip.
      model.setCreatedTime(cursor.getLong(indexcreated_time));
    } else {
      model.setCreatedTime(0);
    }

    int indextalk_with_company = cursor.getColumnIndex("talk_with_company");
    if (indextalk_with_company != -1 && !cursor.isNull(indextalk_with_company)) {
      model.setTalkWithCompany(cursor.getString(indextalk_with_company));
    } else {
      model.setTalkWithCompany(null);
    }

    int indextalk_with_id = cursor.getColumnIndex("talk_with_id");
    if (indextalk_with_id != -1 && !cursor.isNull(indextalk_with_id)) {
      model.setTalkWithId(cursor.getString(indextalk_with_id));
    } else {
      model.setTalkWithId(null);
    }

    int indextalk_with_name = cursor.getColumnIndex("talk_with_name");
    if (indextalk_with_name != -1 && !cursor.isNull(indextalk_with_name)) {
      model.setTalkWithName(cursor.getString(indextalk_with_name));
    } else {
      model.setTalkWithName(null);
    }

    int indextalk_with_type = cursor.getColumnIndex("talk_with_type");
    if (indextalk_with_type != -1 && !cursor.isNull(indextalk_with_type)) {
      model.setTalkWithType(cursor.getInt(indextalk_with_type));
    } else {
      model.setTalkWithType(0);
    }

    int indexis_read = cursor.getColumnIndex("is_read");
    if (indexis_read != -1 && !cursor.isNull(indexis_read)) {
      // Only exactly 1 reads as true, so a stored 2 or -1 becomes false. Only values written by
      // this adapter are sure to round-trip.
      model.setRead(cursor.getInt(indexis_read) == 1);
    } else {
      model.setRead(false);
    }

    int indexsend_status = cursor.getColumnIndex("send_status");
    if (indexsend_status != -1 && !cursor.isNull(indexsend_status)) {
      model.setSendStatus(cursor.getInt(indexsend_status));
    } else {
      model.setSendStatus(0);
    }

    int indexis_received = cursor.getColumnIndex("is_received");
    if (indexis_received != -1 && !cursor.isNull(indexis_received)) {
      model.setReceived(cursor.getInt(indexis_received) == 1);
    } else {
      model.setReceived(false);
    }

    int indexkeyword = cursor.getColumnIndex("keyword");
    if (indexkeyword != -1 && !cursor.isNull(indexkeyword)) {
      model.setKeyword(cursor.getString(indexkeyword));
    } else {
      model.setKeyword(null);
    }

    int indexfile_path = cursor.getColumnIndex("file_path");
    if (indexfile_path != -1 && !cursor.isNull(indexfile_path)) {
      model.setFilePath(cursor.getString(indexfile_path));
    } else {
      model.setFilePath(null);
    }

    int indexthumbnail_path = cursor.getColumnIndex("thumbnail_path");
    if (indexthumbnail_path != -1 && !cursor.isNull(indexthumbnail_path)) {
      model.setThumbnailPath(cursor.getString(indexthumbnail_path));
    } else {
      model.setThumbnailPath(null);
    }

    int indexis_voice_played = cursor.getColumnIndex("is_voice_played");
    if (indexis_voice_played != -1 && !cursor.isNull(indexis_voice_played)) {
      model.setPlayed(cursor.getInt(indexis_voice_played) == 1);
    } else {
      model.setPlayed(false);
    }

    int indexreceipt_status = cursor.getColumnIndex("receipt_status");
    if (indexreceipt_status != -1 && !cursor.isNull(indexreceipt_status)) {
      model.setReceiptStatus(cursor.getInt(indexreceipt_status));
    } else {
      model.setReceiptStatus(0);
    }

    int indexfrom_company = cursor.getColumnIndex("from_company");
    if (indexfrom_company != -1 && !cursor.isNull(indexfrom_company)) {
      model.setFromCompany(cursor.getString(indexfrom_company));
    } else {
      model.setFromCompany(null);
    }

    int indexto_company = cursor.getColumnIndex("to_company");
    if (indexto_company != -1 && !cursor.isNull(indexto_company)) {
      model.setToCompany(cursor.getString(indexto_company));
    } else {
      model.setToCompany(null);
    }

    int indexis_visible = cursor.getColumnIndex("is_visible");
    if (indexis_visible != -1 && !cursor.isNull(indexis_visible)) {
      model.setVisible(cursor.getInt(indexis_visible) == 1);
    } else {
      model.setVisible(false);
    }

    int indexis_count_unread = cursor.getColumnIndex("is_count_unread");
    if (indexis_count_unread != -1 && !cursor.isNull(indexis_count_unread)) {
      model.setCountUnread(cursor.getInt(indexis_count_unread) == 1);
    } else {
      model.setCountUnread(false);
    }

    int indexis_need_read_receipt = cursor.getColumnIndex("is_need_read_receipt");
    if (indexis_need_read_receipt != -1 && !cursor.isNull(indexis_need_read_receipt)) {
      model.setNeedReadReceipt(cursor.getInt(indexis_need_read_receipt) == 1);
    } else {
      model.setNeedReadReceipt(false);
    }

    int indexis_delete_after_read = cursor.getColumnIndex("is_delete_after_read");
    if (indexis_delete_after_read != -1 && !cursor.isNull(indexis_delete_after_read)) {
      model.setDeleteAfterRead(cursor.getInt(indexis_delete_after_read) == 1);
    } else {
      model.setDeleteAfterRead(false);
    }

    int indexat_user_ids = cursor.getColumnIndex("at_user_ids");
    if (indexat_user_ids != -1 && !cursor.isNull(indexat_user_ids)) {
      model.setAtUserIds(cursor.getString(indexat_user_ids));
    } else {
      model.setAtUserIds(null);
    }

    int indexto_device_types = cursor.getColumnIndex("to_device_types");
    if (indexto_device_types != -1 && !cursor.isNull(indexto_device_types)) {
      model.setToDeviceTypes(cursor.getString(indexto_device_types));
    } else {
      model.setToDeviceTypes(null);
    }

    int indexis_readed_on_screen = cursor.getColumnIndex("is_readed_on_screen");
    if (indexis_readed_on_screen != -1 && !cursor.isNull(indexis_readed_on_screen)) {
      // This is read as a plain int with no == 1 test, so values other than 0 and 1 come back
      // unchanged.
      model.setReadOnScreen(cursor.getInt(indexis_readed_on_screen));
    } else {
      model.setReadOnScreen(0);
    }

    int indexreply_msg_id = cursor.getColumnIndex("reply_msg_id");
    if (indexreply_msg_id != -1 && !cursor.isNull(indexreply_msg_id)) {
      model.setReplyMsgId(cursor.getString(indexreply_msg_id));
    } else {
      model.setReplyMsgId(null);
    }

    int indexis_hint_4_old_client = cursor.getColumnIndex("is_hint_4_old_client");
    if (indexis_hint_4_old_client != -1 && !cursor.isNull(indexis_hint_4_old_client)) {
      model.setHint4OldClient(cursor.getInt(indexis_hint_4_old_client) == 1);
    } else {
      model.setHint4OldClient(false);
    }

    int indexlocal_extra_info = cursor.getColumnIndex("local_extra_info");
    if (indexlocal_extra_info != -1 && !cursor.isNull(indexlocal_extra_info)) {
      // The stored text is turned back into a JSONObject by the same converter that produced it on
      // write.
      model.setLocalExtraInfo(global_typeConverterJSONObjectConverter.getModelValue(cursor.getString(indexlocal_extra_info)));
    } else {
      model.setLocalExtraInfo(null);
    }

    int indexencrypted_content = cursor.getColumnIndex("encrypted_content");
    if (indexencrypted_content != -1 && !cursor.isNull(indexencrypted_content)) {
      model.setEncryptedContent(cursor.getString(indexencrypted_content));
    } else {
      model.setEncryptedContent(null);
    }
  }

  /**
   * Counts the rows whose msg_id equals the model's, and any count above 0 means the row exists.
   * Each call runs a query on wrapper, so each call costs one database read.
   */
  @Override
  public final boolean exists(DMessageModel model, DatabaseWrapper wrapper) {
    return new Select(Method.count()).from(DMessageModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  /**
   * Identifies a row by msg_id alone, matching the single-column PRIMARY KEY in the creation
   * query. exists, and any lookup built on this clause, treat two models with equal msg_id as the
   * same row even if every other field differs.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(DMessageModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DMessageModel_Table.msg_id.eq(model.getMsgId()));
    return clause;
  }

  @Override
  public final DMessageModel newInstance() {
    // Returns a new model with its own defaults. loadFromCursor sets every field, so none of those
    // defaults survive a load.
    return new DMessageModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Looks up a column property by its name in the companion table class; what an unknown name
    // returns is decided there.
    return DMessageModel_Table.getProperty(name);
  }
}
