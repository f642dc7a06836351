/*
 * Stores the vault's options, items, categories and templates in a local SQLite database. The
 * name, memo, label and value fields of items, categories and templates pass through the _aes
 * helper on the way in and out; options are kept as plain text. init must run first to build that
 * helper, and only the options methods work without it. Each data method opens the database, does
 * one insert, update, delete or query, then closes it, and is synchronized so calls from several
 * threads run one at a time. Readers fetch rows with SELECT * and read columns by position, so
 * they depend on the column order that onCreate and onUpgrade produce.
 */
package com.talravio.DataVault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * dbName and dbVersion go to SQLiteOpenHelper, and raising dbVersion makes the framework call
     * onUpgrade with the old and new numbers the next time the database is opened.
     */
    static final String dbName = "DataVault";
    static final int dbVersion = 2;
    static final String optionsTable = "options";
    static final String itemsTable = "items";
    static final String categoriesTable = "categories";
    static final String templatesTable = "templates";
    /**
     * Null until init runs. Every method that touches name, memo, label or value columns
     * dereferences it, so calling one of them earlier throws NullPointerException.
     */
    private AES _aes;

    public DBHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    /**
     * Inserts one row. parent is written as the ID's byte array only when parentId is set;
     * otherwise the column stays NULL, which getCategories turns back into a null parentId.
     * expanded is stored as 1 or 0.
     */
    synchronized void addCategory(Category category) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", category.id.toHexString());
        if (category.parentId != null)
            values.put("parent", category.parentId.getByteArray());
        values.put("name", _aes.encrypt(category.name.getBytes()));
        values.put("expanded", category.expanded ? 1 : 0);
        values.put("deleteTime", category.deleteTime);
        values.put("history", category.history);
        values.put("modifiedTime", category.modifiedTime);
        values.put("createdTime", category.createdTime);
        // No check is made for an existing uid, so adding the same category twice gives two rows,
        // and updateCategory would then rewrite both.
        db.insert(DBHelper.categoriesTable, null, values);
        db.close();
    }

    /**
     * Writes one items row with the type's ID bytes in parent. getCaption and getMemo must not be
     * null because getBytes is called on them.
     */
    synchronized void addItem(Item item) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", item.getID().toHexString());
        values.put("parent", item.getTypeUID().getByteArray());

        values.put("name", _aes.encrypt(item.getCaption().getBytes()));
        values.put("icon", item.getIconID());
        values.put("mask", item.getMask());
        values.put("memo", _aes.encrypt(item.getMemo().getBytes()));
        values.put("deleteTime", item.getDeleteTime());
        values.put("history", item.getHistory());

        // Fills label1..label10 and value1..value10 from the two arrays, which need at least 10
        // entries. A null entry is stored as an encrypted empty string, so getItems can decrypt
        // every one of these columns.
        for (int i = 0; i < 10; i++) {
            String sTmp = item.getLabels()[i];
            if (sTmp == null) sTmp = "";
            values.put("label" + (i+1), _aes.encrypt(sTmp.getBytes()));
            sTmp = item.getValues()[i];
            if (sTmp == null) sTmp = "";
            values.put("value" + (i+1), _aes.encrypt(sTmp.getBytes()));
        }

        values.put("modifiedTime", item._modifiedTime);
        values.put("createdTime", item._createdTime);
        db.insert(DBHelper.itemsTable, null, values);
        db.close();
    }

    /**
     * Options are not encrypted, so this works before init. Each call adds a row even for a name
     * that already exists, and updateOption changes the value on every row with that name.
     */
    synchronized void addOption(Option option) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", option.name);
        values.put("value", option.value);
        db.insert(DBHelper.optionsTable, null, values);
        db.close();
    }

    /**
     * The entries of template.values go into the label1..label10 columns, because the templates
     * table has no value columns. A null entry is stored as an encrypted empty string.
     */
    synchronized void addTemplate(Template template) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", template.id.toHexString());
        values.put("name", _aes.encrypt(template.name.getBytes()));
        values.put("icon", template.iconId);
        values.put("deleteTime", template.deleteTime);
        values.put("history", template.history);

        for (int i=0; i<10; i++) {
            String sTmp = template.values[i];
            if (sTmp == null) sTmp = "";
            values.put("label"+(i+1), _aes.encrypt(sTmp.getBytes()));
        }
        values.put("modifiedTime", template.modifiedTime);
        values.put("createdTime", template.createdTime);
        db.insert(DBHelper.templatesTable, null, values);
        db.close();
    }

    /**
     * Empties templates, items and categories but keeps the options rows and the tables
     * themselves.
     */
    synchronized void deleteData() throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM templates");
        db.execSQL("DELETE FROM items");
        db.execSQL("DELETE FROM categories");
        db.close();
    }

    /**
     * Returns every row as a new Category, in cursor order, and an empty table gives an empty
     * list. Column positions follow onCreate: 0 uid, 1 parent, 2 name, 3 deleteTime, 4 history, 5
     * expanded, 6 modifiedTime, 7 createdTime.
     */
    synchronized ArrayList<Category> getCategories() throws Exception {
        ArrayList<Category> categories;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            categories = new ArrayList<>();
            cursor = db.rawQuery("SELECT * FROM categories", null);
            // The count check keeps the loop from reading an empty cursor. The loop ends once
            // moveToNext steps past the last row.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (true) {
                    Category category = new Category();
                    category.id = new ID(cursor.getString(0));
                    byte[] array = cursor.getBlob(1);
                    if (array != null) {
                        category.parentId = new ID(array);
                    }
                    category.name = new String(_aes.decrypt(cursor.getBlob(2)));
                    category.deleteTime = cursor.getLong(3);
                    category.history = cursor.getString(4);
                    // Only a stored 1 counts as expanded, so any other value reads as collapsed.
                    category.expanded = cursor.getInt(5) == 1;
                    category.modifiedTime = cursor.getLong(6);
                    category.createdTime = cursor.getLong(7);
                    categories.add(category);
                    cursor.moveToNext();
                    if (cursor.isAfterLast())
                        break;
                }
            }
        } finally {
            // Cursor and database are closed even when decryption throws. The exception then
            // propagates and no list is returned.
            if (cursor != null) cursor.close();
            db.close();
        }
        return categories;
    }

    /**
     * An empty string is returned as is without touching _aes, so it works before init; a null
     * argument throws.
     */
    String getDecoded(String sEncoded) throws Exception {
        if (sEncoded.equals(""))
            return "";
        return _aes.decode(sEncoded);
    }

    String getEncoded(String sRegular) throws Exception {
        if (sRegular.equals(""))
            return "";
        return _aes.encode(sRegular);
    }

    /**
     * Column positions are 0 uid, 1 parent, 2 name, 3 icon, 4 mask, 5 memo, 6 deleteTime, 7
     * history, then the interleaved label/value pairs from 8, then 28 modifiedTime and 29
     * createdTime.
     */
    synchronized ArrayList<Item> getItems() throws Exception {
        ArrayList<Item> items;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            items = new ArrayList<>();
            cursor = db.rawQuery("SELECT * FROM items", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (true) {
                    Item item = new Item();
                    item.setID(new ID(cursor.getString(0)));
                    item.setTypeUID(new ID(cursor.getBlob(1)));
                    item.setCaption(new String(_aes.decrypt(cursor.getBlob(2))));
                    item.setIconID(cursor.getInt(3));
                    item.setMask(cursor.getInt(4));
                    item.setMemo(new String(_aes.decrypt(cursor.getBlob(5))));
                    item.setDeleteTime(cursor.getLong(6));
                    item.setHistory(cursor.getString(7));

                    // Pair i is read from columns 8+2i and 9+2i. For example, i=9 reads 26 and 27,
                    // leaving offset at 28 for modifiedTime and 29 for createdTime.
                    int offset = 8;
                    String[] labels = new String[10];
                    String[] values = new String[10];
                    for (int i = 0; i < 10; i++) {
                        labels[i] = new String(_aes.decrypt(cursor.getBlob(offset++)));
                        values[i] = new String(_aes.decrypt(cursor.getBlob(offset++)));
                    }
                    item.setValues(values);
                    item.setLabels(labels);

                    item._modifiedTime = cursor.getLong(offset++);
                    item._createdTime = cursor.getLong(offset++);

                    items.add(item);
                    cursor.moveToNext();
                    if (cursor.isAfterLast())
                        break;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return items;
    }

    /**
     * Reads name from column 0 and value from column 1 without decryption, one Option per row.
     */
    synchronized ArrayList<Option> getOptions() throws Exception {
        ArrayList<Option> options;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            options = new ArrayList<>();
            cursor = db.rawQuery("SELECT * FROM options", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (true) {
                    Option option = new Option();
                    option.name = cursor.getString(0);
                    option.value = cursor.getString(1);
                    options.add(option);
                    cursor.moveToNext();
                    if (cursor.isAfterLast())
                        break;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return options;
    }

    /**
     * The decrypted label1..label10 columns (positions 5 to 14) become template.values. The
     * timestamps are read at fixed positions 15 and 16, which match where the offset ends after
     * the loop.
     */
    synchronized ArrayList<Template> getTemplates() throws Exception {
        ArrayList<Template> templates;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            templates = new ArrayList<>();
            cursor = db.rawQuery("SELECT * FROM templates", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (true) {
                    Template template = new Template();
                    template.id = new ID(cursor.getString(0));
                    template.name = new String(_aes.decrypt(cursor.getBlob(1)));
                    template.iconId = cursor.getInt(2);
                    template.deleteTime = cursor.getLong(3);
                    template.history = cursor.getString(4);

                    int offset = 5;
                    template.values = new String[10];
                    for (int i=0; i<10; i++) {
                        template.values[i] = new String(_aes.decrypt(cursor.getBlob(offset++)));
                    }
                    template.modifiedTime = cursor.getLong(15);
                    template.createdTime = cursor.getLong(16);
                    templates.add(template);
                    cursor.moveToNext();
                    if (cursor.isAfterLast())
                        break;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return templates;
    }

    /**
     * Replaces any earlier helper with one built from password, key and iv. It must run before any
     * method that reads or writes encrypted columns.
     */
    void init(String password, byte[] key, byte[] iv) throws Exception {
        if (_aes != null)
            _aes = null;
        _aes = new AES(password, key, iv);
    }

    /**
     * Runs when the database file does not yet exist. Columns are declared TEXT, but SQLite keeps
     * the encrypted byte arrays as blobs, and numbers stored there are read back through getLong
     * and getInt.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE options (name TEXT NOT NULL, value TEXT NOT NULL)");
        // parent is NOT NULL here, so every item needs a type ID. The column order fixes the
        // positions getItems reads.
        db.execSQL("CREATE TABLE items (uid TEXT NOT NULL, parent TEXT NOT NULL, " +
                "name TEXT, icon INTEGER, mask INTEGER, memo TEXT, deleteTime TEXT, history TEXT, " +
                "label1 TEXT, value1 TEXT, label2 TEXT, value2 TEXT, label3 TEXT, value3 TEXT, " +
                "label4 TEXT, value4 TEXT, label5 TEXT, value5 TEXT, " +
                "label6 TEXT, value6 TEXT, label7 TEXT, value7 TEXT, " +
                "label8 TEXT, value8 TEXT, label9 TEXT, value9 TEXT, " +
                "label10 TEXT, value10 TEXT, " +
                "modifiedTime TEXT DEFAULT \'0\', createdTime TEXT DEFAULT \'0\')");
        db.execSQL("CREATE TABLE categories (uid TEXT NOT NULL, parent TEXT, " +
                "name TEXT, deleteTime TEXT, history TEXT, expanded INTEGER, " +
                "modifiedTime TEXT DEFAULT \'0\', createdTime TEXT DEFAULT \'0\')");
        db.execSQL("CREATE TABLE templates (uid TEXT NOT NULL, name TEXT, icon INTEGER, deleteTime TEXT, history TEXT, " +
                "label1 TEXT, label2 TEXT, label3 TEXT, label4 TEXT, label5 TEXT, label6 TEXT, " +
                "label7 TEXT, label8 TEXT, label9 TEXT, label10 TEXT, " +
                "modifiedTime TEXT DEFAULT \'0\', createdTime TEXT DEFAULT \'0\')");
    }

    /**
     * Only the step from version 1 to 2 is handled; any other pair of versions leaves the schema
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == newVersion)
            return;

        if (oldVersion == 1 && newVersion == 2) {
            // All modifiedTime columns are added before the createdTime ones, so upgraded tables
            // end with the same two columns in the same order as onCreate. That keeps the
            // positional reads (6/7, 28/29, 15/16) valid, and existing rows get '0'.
            db.execSQL("ALTER TABLE items ADD COLUMN modifiedTime TEXT DEFAULT \'0\'");
            db.execSQL("ALTER TABLE categories ADD COLUMN modifiedTime TEXT DEFAULT \'0\'");
            db.execSQL("ALTER TABLE templates ADD COLUMN modifiedTime TEXT DEFAULT \'0\'");

            db.execSQL("ALTER TABLE items ADD COLUMN createdTime TEXT DEFAULT \'0\'");
            db.execSQL("ALTER TABLE categories ADD COLUMN createdTime TEXT DEFAULT \'0\'");
            db.execSQL("ALTER TABLE templates ADD COLUMN createdTime TEXT DEFAULT \'0\'");
        }
    }

    /**
     * Rewrites the row or rows whose uid matches; if none match, nothing is changed and no row is
     * added. When parentId is null the parent column is left out, so the stored parent keeps its
     * previous value.
     */
    synchronized void updateCategory(Category category) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", category.id.toHexString());
        if (category.parentId != null)
            values.put("parent", category.parentId.getByteArray());
        values.put("name", _aes.encrypt(category.name.getBytes()));
        values.put("expanded", category.expanded ? 1 : 0);
        values.put("deleteTime", category.deleteTime);
        values.put("history", category.history);
        values.put("modifiedTime", category.modifiedTime);
        values.put("createdTime", category.createdTime);
        db.update(DBHelper.categoriesTable, values, "uid=?", new String[]{ category.id.toHexString() });
        db.close();
    }

    /**
     * Encodes fields exactly as addItem does and matches rows by the item's hex uid.
     */
    synchronized void updateItem(Item item) throws Exception {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("uid", item.getID().toHexString());
        values.put("parent", item.getTypeUID().getByteArray());

        values.put("name", _aes.encrypt(item.getCaption().getBytes()));
        values.put("icon", item.getIconID());
        values.put("mask", item.getMask());
        values.put("memo", _aes.encrypt(item.getMemo().getBytes()));
        values.put("deleteTime", item.getDeleteTime());
        values.put("history", item.getHistory());

        for (int i = 0; i < 10; i++) {

            String sTmp = item.getLabels()[i];
            if (sTmp == null) sTmp = "";
            values.put("label" + (i+1), _aes.encrypt(sTmp.getBytes()));

            sTmp = item.getValues()[i];
            if (sTmp == null) sTmp = "";
            values.put("value" + (i+1), _aes.encrypt(sTmp.getBytes()));
        }
        values.put("modifiedTime", item._modifiedTime);
        values.put("createdTime", item._createdTime);

        db.update(itemsTable, values, "uid=?", new String[]{ item.getID().toHexString() });
        db.close();
    }

    /**
     * Only the value column changes; name serves as the key for the match.
     */
    synchronized void updateOption(Option option) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("value", option.value);
        db.update(optionsTable, values, "name=?", new String[]{ option.name });
        db.close();
    }

    /**
     * Uses the same values-to-label-column mapping as addTemplate and matches rows by hex uid.
     */
    synchronized void updateTemplate(Template template) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", template.id.toHexString());
        values.put("name", _aes.encrypt(template.name.getBytes()));
        values.put("icon", template.iconId);
        values.put("deleteTime", template.deleteTime);
        values.put("history", template.history);

        for (int i=0; i<10; i++) {
            String sTmp = template.values[i];
            if (sTmp == null)
                sTmp = "";
            values.put("label"+(i+1), _aes.encrypt(sTmp.getBytes()));
        }
        values.put("modifiedTime", template.modifiedTime);
        values.put("createdTime", template.createdTime);
        db.update(templatesTable, values, "uid=?", new String[]{ template.id.toHexString() });
        db.close();
    }
}
