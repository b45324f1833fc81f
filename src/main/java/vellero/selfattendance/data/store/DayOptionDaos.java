/*
 * Reads and writes the rows behind the day menu: options in sa_day_options and menu sections in
 * sa_day_menu_sections, both listed by sort_order, then created_at, then id. The put methods
 * insert when the object has no id, giving the row a random UUID, a null code and created_at.
 * Otherwise they update the row with that id and throw if no row matched. Each put returns a new
 * domain object built from the values that were written. archiveSection stamps a section as
 * archived and moves options placed in it to "MORE". Archived state is stored as a timestamp
 * column and read back as a boolean.
 */
package vellero.selfattendance.data.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import vellero.selfattendance.domain.DayMenuSection;
import vellero.selfattendance.domain.DayOption;

final class DayOptionDaos {
  private DayOptionDaos() {}

  static List<DayOption> options(SQLiteDatabase db) {
    List<DayOption> out = new ArrayList<>();
    try (Cursor c = db.rawQuery("SELECT id, code, name, short_label, "
        + "treat_as, leave_code, pay_percent, place, sort_order, hidden, "
        + "archived_at FROM sa_day_options ORDER BY sort_order, created_at, id",
        null)) {
      while (c.moveToNext()) {
        DayOption.TreatAs treatAs;
        // A row whose treat_as text is null or isn't a TreatAs constant makes valueOf throw, so
        // that row is skipped rather than failing the whole list.
        try {
          treatAs = DayOption.TreatAs.valueOf(c.getString(4));
        } catch (RuntimeException invalidPolicy) {
          continue;
        }
        // hidden is true only when column 9 equals exactly 1; an option counts as archived
        // whenever archived_at (column 10) is non-null.
        out.add(new DayOption(c.getString(0),
            c.isNull(1) ? null : c.getString(1), c.getString(2),
            c.isNull(3) ? null : c.getString(3), treatAs,
            c.isNull(5) ? null : c.getString(5), c.getInt(6),
            c.getString(7), c.getInt(8), c.getInt(9) == 1,
            !c.isNull(10)));
      }
    }
    return out;
  }

  static DayOption putOption(SQLiteDatabase db, DayOption option, long now) {
    ContentValues values = new ContentValues();
    values.put("name", option.name);
    if (option.shortLabel == null || option.shortLabel.trim().isEmpty()) {
      values.putNull("short_label");
    } else {
      values.put("short_label", option.shortLabel.trim());
    }
    // Work-mode options are always stored as PRESENT, whatever their own treatAs says.
    DayOption.TreatAs treat = option.isWorkMode()
        ? DayOption.TreatAs.PRESENT : option.treatAs;
    values.put("treat_as", treat.name());
    // A leave code is kept only for LEAVE and defaults to "leave" when missing; every other policy
    // clears it.
    if (treat == DayOption.TreatAs.LEAVE) {
      values.put("leave_code",
          option.leaveCode == null ? "leave" : option.leaveCode);
    } else {
      values.putNull("leave_code");
    }
    // Clamps to 0..1000; for example, 1500 is stored as 1000 and -20 as 0.
    values.put("pay_percent", Math.max(0, Math.min(1000, option.payPercent)));
    values.put("place", option.place);
    values.put("sort_order", option.sortOrder);
    values.put("hidden", option.hidden ? 1 : 0);
    values.put("updated_at", now);
    // Saving an archived option stamps archived_at with the current time again, so the timestamp
    // reflects the latest save rather than the first archiving.
    if (option.archived) {
      values.put("archived_at", now);
    } else {
      values.putNull("archived_at");
    }
    String id = option.id;
    if (id == null) {
      id = UUID.randomUUID().toString();
      values.put("id", id);
      values.putNull("code");
      values.put("created_at", now);
      db.insertOrThrow("sa_day_options", null, values);
    } else {
      // An update that matches no row throws instead of inserting, so an unknown id never creates
      // a row.
      if (db.update("sa_day_options", values, "id = ?", new String[] { id }) != 1) {
        throw new IllegalStateException("No option with that id");
      }
    }
    // The returned option mirrors what was written: the trimmed short label or null, the effective
    // policy and leave code, and the clamped percent. Its code is null for new rows and is
    // otherwise copied from the input, not read back from the database.
    return new DayOption(id, option.id == null ? null : option.code,
        option.name, values.getAsString("short_label"), treat,
        treat == DayOption.TreatAs.LEAVE ? option.leaveCode != null
            ? option.leaveCode : "leave" : null,
        Math.max(0, Math.min(1000, option.payPercent)), option.place,
        option.sortOrder, option.hidden, option.archived);
  }

  static List<DayMenuSection> sections(SQLiteDatabase db) {
    List<DayMenuSection> out = new ArrayList<>();
    try (Cursor c = db.rawQuery("SELECT id, code, name, sort_order, archived_at"
        + " FROM sa_day_menu_sections ORDER BY sort_order, created_at, id", null)) {
      while (c.moveToNext()) {
        out.add(new DayMenuSection(c.getString(0),
            c.isNull(1) ? null : c.getString(1), c.getString(2),
            c.getInt(3), !c.isNull(4)));
      }
    }
    return out;
  }

  static DayMenuSection putSection(SQLiteDatabase db, DayMenuSection section, long now) {
    ContentValues values = new ContentValues();
    values.put("name", section.name);
    values.put("sort_order", section.sortOrder);
    values.put("updated_at", now);
    if (section.archived) {
      values.put("archived_at", now);
    } else {
      values.putNull("archived_at");
    }
    String id = section.id;
    if (id == null) {
      id = UUID.randomUUID().toString();
      values.put("id", id);
      values.putNull("code");
      values.put("created_at", now);
      db.insertOrThrow("sa_day_menu_sections", null, values);
    } else {
      if (db.update("sa_day_menu_sections", values, "id = ?",
          new String[] { id }) != 1) {
        throw new IllegalStateException("No section with that id");
      }
    }
    // As with options, a new section returns with a null code and an existing one keeps the code
    // it was passed.
    return new DayMenuSection(id, section.id == null ? null : section.code,
        section.name, section.sortOrder, section.archived);
  }

  static void archiveSection(SQLiteDatabase db, String sectionId, long now) {
    // This id is rejected with a message naming the Work mode section, so that section can never
    // be archived.
    if ("00000000-0000-4000-8000-000000000101".equals(sectionId)) {
      throw new IllegalArgumentException("The Work mode section can't be deleted");
    }
    ContentValues section = new ContentValues();
    section.put("archived_at", now);
    section.put("updated_at", now);
    db.update("sa_day_menu_sections", section, "id = ?",
        new String[] { sectionId });
    // Options of the archived section fall back to the "MORE" place.
    ContentValues options = new ContentValues();
    options.put("place", "MORE");
    options.put("updated_at", now);
    // Every option whose place equals the section id moves to "MORE", including options that are
    // already archived or hidden.
    db.update("sa_day_options", options, "place = ?",
        new String[] { sectionId });
  }
}
