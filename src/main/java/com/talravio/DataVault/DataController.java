/*
 * Holds the vault's items, categories with their nested types, templates and options in memory,
 * and writes changes through to the DBHelper store. Adds, updates and soft deletes change the
 * in-memory object first and then pass it to _db, while loadDatabase and loadOptions replace the
 * lists wholesale from the store. Sync runs through toSyncXml, which writes a signed XML document
 * with its fields encoded through AES, and parseXml, which checks that signature, parses
 * everything into local lists, and only then merges each record, taking the remote copy when it is
 * newer or deleted. Key material sits in static fields set by setPwd, so setDB and setPwd must
 * come before any store, encoding or signature call.
 */
package com.talravio.DataVault;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Lookups are linear scans over ArrayLists that return the first match by ID or name, and a
 * missing record gives null rather than an exception.
 */
public class DataController {
    /**
     * Process-wide instance; it stays null until setInstance is called, and getInstance never
     * creates one.
     */
    private static DataController _instance = null;
    public static final String PWD_KEY = "Talravio DataVault Exchange";
    
    /**
     * Each label array holds exactly ten entries, padded with empty strings, to match the ten
     * field slots that parseItem fills and toSyncXml writes for each item.
     */
    public static final String[] LABELS0 = new String[] {"Bank", "Account Number", "Routing Number", "SWIFT Number", "PIN", "Customer Service","","","",""};
    public static final String[] LABELS1 = new String[] { "Type", "Number", "Expiration Date", "PIN", "CVC Code", "If Lost", "", "", "", ""};
    public static final String[] LABELS2 = new String[] { "State", "Number", "Expires", "Class", "DMV Telephone #", "", "", "", "", ""};
    public static final String[] LABELS3 = new String[] { "Address", "Username", "Password", "Incoming mail (POP3)", "Outgoing mail (SMTP)", "", "", "", "", ""};
    public static final String[] LABELS4 = new String[] { "Airline", "Membership #", "Web Site", "Username", "Password", "Customer Service", "", "", "", ""};
    public static final String[] LABELS12 = new String[] { "Company", "Subscriber #", "Group #", "Member #", "Plan", "Telephone", "Primary Physician", "Telephone", "", ""};
    public static final String[] LABELS5 = new String[] { "Type", "Code1", "Code2", "", "", "", "", "", "", "" };
    public static final String[] LABELS11 = new String[] { "Type", "Member #", "Expiration Date", "Phone", "", "", "", "", "", "" };
    public static final String[] LABELS6 = new String[] { "Address", "Username", "Password", "", "", "", "", "", "", ""};
    public static final String[] LABELS7 = new String[] { "Type", "License Plate #", "VIN", "Insurance Type", "Registration #", "", "", "", "",""};
    public static final String[] LABELS10 = new String[] { "Doctor", "Name", "Rx #", "Pharmacy", "Telephone", "", "", "", "", ""};
    public static final String[] LABELS13 = new String[] { "Type", "Name", "Membership Number", "Code", "Points", "Telephone", "", "", "", "",};
    public static final String[] LABELS14 = new String[] { "Product", "Serial Number", "Key", "Name", "Company", "", "", "", "", ""};
    public static final String[] LABELS15 = new String[] { "Bank", "Account Number", "PIN", "SWIFT Number", "Routing Number", "IBAN Number", "", "", "", ""};
    public static final String[] LABELS16 = new String[] { "Name", "Telephone Number", "Email", "", "", "", "", "", "", ""};
    public static final String[] LABELS17 = new String[] { "Subject", "", "", "", "", "", "", "", "", ""};
    public static final String[] LABELS18 = new String[] { "Blood Type", "Allergies", "Vaccinations", "Height", "Weight", "Blood Pressure", "Physician", "Telephone", "", ""};
    public static final String[] LABELS19 = new String[] { "Bank", "Number", "Expires", "PIN", "Security Code", "Credit Card ID", "Customer Service","","",""};
    public static final String[] LABELS20 = new String[] { "Type", "Name", "Date", "", "", "", "", "", "", ""};
    public static final String[] LABELS21 = new String[] { "Access #", "PIN", "Recharge PIN", "", "", "", "", "", "", ""};
    public static final String[] LABELS22 = new String[] { "Access #", "PIN", "", "", "", "", "", "", "", ""};
    public static final String[] LABELS23 = new String[] { "Alarm Company", "Alarm Telephone", "Alarm Password", "Home Insurance", "Insurance Telephone", "Insurance Policy #", "", "", "", ""};
    
    /**
     * The last constructor argument sits in the position where parseXml passes a template's icon
     * attribute. LABELS1, LABELS5 and LABELS16 are each shared by two templates. All built-in
     * templates, categories, types and sample items use distinct fixed IDs, so the same built-in
     * record on two synced vaults is matched by ID in getTemplate, getCategoryOrType or getItem
     * instead of being added a second time.
     */
    public static final Template CHECKING_TEMPLATE = new Template(new ID(22), "Checking Account", LABELS0, 0);
    public static final Template VISA_TEMPLATE = new Template(new ID(23), "Visa", LABELS1, 23);
    public static final Template MASTERCHARGE_TEMPLATE = new Template(new ID(24), "Mastercard", LABELS1, 24);
    public static final Template DRIVER_LICENSE_TEMPLATE = new Template(new ID(25), "Driver License", LABELS2, 5);
    public static final Template EMAIL_TEMPLATE = new Template(new ID(26), "Email", LABELS3, 7);
    public static final Template FREQUENT_FLYER_TEMPLATE = new Template(new ID(27), "Frequent Flyer", LABELS4, 8);
    public static final Template INSURANCE_TEMPLATE = new Template(new ID(28), "Insurance", LABELS12, 12);
    public static final Template FINANCIAL_TEMPLATE = new Template(new ID(29), "Financial", LABELS5, 11);
    public static final Template BUSINESS_TEMPLATE = new Template(new ID(30), "Business", LABELS5, 15);
    public static final Template MEMBERSHIP_TEMPLATE = new Template(new ID(31), "Membership", LABELS11, 4);
    public static final Template LOGIN_TEMPLATE = new Template(new ID(32), "Login", LABELS6, 10);
    public static final Template VEHICLE_TEMPLATE = new Template(new ID(33), "Vehicle Information", LABELS7, 5);
    public static final Template PRESRIPTION_TEMPLATE = new Template(new ID(34), "Prescription", LABELS10, 9);
    public static final Template TRAVEL_CLUB_TEMPLATE = new Template(new ID(35), "Travel Club", LABELS13, 1);
    public static final Template REGISTRATION_KEY_TEMPLATE = new Template(new ID(36), "Registration Key", LABELS14, 31);
    public static final Template BANK_ACCOUNT_TEMPLATE = new Template(new ID(37), "Bank Account", LABELS15, 65);
    public static final Template BUSINESS_CONTACT_TEMPLATE = new Template(new ID(38), "Business Contact", LABELS16, 15);
    public static final Template PERSONAL_CONTACT_TEMPLATE = new Template(new ID(39), "Personal Contact", LABELS16, 33);
    public static final Template NOTE_TEMPLATE = new Template(new ID(40), "Note", LABELS17, 29);
    public static final Template HEALTH_TEMPLATE = new Template(new ID(41), "Health Information", LABELS18, 37);
    public static final Template CREDIT_CARD_TEMPLATE = new Template(new ID(42), "Credit Card", LABELS19, 63);
    public static final Template EVENT_TEMPLATE = new Template(new ID(43), "Event", LABELS20, 35);
    public static final Template CALLING_CARD_TEMPLATE = new Template(new ID(44), "Calling Card", LABELS21, 45);
    public static final Template VOICE_MAIL_TEMPLATE = new Template(new ID(45), "Voice Mail", LABELS22, 34);
    public static final Template HOME_TEMPLATE = new Template(new ID(46), "Home Information", LABELS23, 6);
    
    /**
     * The Unfiled category and type cannot be deleted, because deleteCategory throws for either
     * ID. loadDatabase re-adds them if they are missing, deleteItem moves items to UNFILED_TYPE,
     * and parseItems files every imported item there.
     */
    public static final Category UNFILED_CATEGORY = new Category("Unfiled", new ID(21));
    public static final Category BUSINESS_CATEGORY = new Category("Business", new ID(1));
    public static final Category PERSONAL_CATEGORY = new Category("Personal", new ID(2));
    
    /**
     * Types are categories with a parentId: getType and getTypeList select on a non-null parentId,
     * and getCategory selects on a null one.
     */
    public static final Category BUSINESS_BANK_ACCOUNT_TYPE = new Category("Bank Accounts", new ID(3), BUSINESS_CATEGORY.id);
    public static final Category BUSINESS_LOGINS_TYPE = new Category("Logins", new ID(6), BUSINESS_CATEGORY.id);
    public static final Category SERIAL_NUMBERS_TYPE = new Category("Registration Numbers", new ID(8), BUSINESS_CATEGORY.id);
    public static final Category MEMBERSHIP_TYPE = new Category("Memberships", new ID(9), BUSINESS_CATEGORY.id);
    public static final Category IVENTORY_TYPE = new Category("Inventory", new ID(10), BUSINESS_CATEGORY.id);
    public static final Category UNFILED_TYPE = new Category("Unfiled", new ID(11), UNFILED_CATEGORY.id);
    public static final Category PERSONAL_CREDIT_CARDS_TYPE = new Category("Credit Cards", new ID(13), PERSONAL_CATEGORY.id);
    public static final Category INSURANCE_TYPE = new Category("Insurance", new ID(14), PERSONAL_CATEGORY.id);
    public static final Category TRAVEL_TYPE = new Category("Travel",new ID(16), PERSONAL_CATEGORY.id);
    public static final Category PRESCRIPTION_TYPE = new Category("Health", new ID(18), PERSONAL_CATEGORY.id);
    
    public static final Category PERSONAL_BANK_ACCOUNT_TYPE = new Category("Bank Accounts", new ID(47), PERSONAL_CATEGORY.id);
    public static final Category BUSINESS_CREDIT_CARDS_TYPE = new Category("Credit Cards", new ID(48), BUSINESS_CATEGORY.id);
    public static final Category IDENTIFICATION_TYPE = new Category("Identification", new ID(49), PERSONAL_CATEGORY.id);
    public static final Category PERSONAL_LOGINS_TYPE = new Category("Logins", new ID(50), PERSONAL_CATEGORY.id);
    
    /**
     * These are static, so every instance shares them. setPwd replaces _key and _iv and clears
     * _syncKey, so getSyncKey derives a fresh key from the new password and IV.
     */
    private static byte[] _key;
    private static byte[] _iv;
    private static byte[] _syncKey; //Cached so the sync key is not derived every time.
    
    /**
     * Used for AES calls and both signature forms; setPwd is the only method that assigns it.
     */
    private String _pwd;
    private DBHelper _db;
    /**
     * These lists are the working copies of the stored rows. The getters hand out these same
     * lists, so callers see and can change the live data, and loadDatabase and loadOptions replace
     * them outright.
     */
    private ArrayList<Option> _options = new ArrayList<Option>();
    private ArrayList<Item> _items = new ArrayList<Item>();
    private ArrayList<Category> _categories = new ArrayList<Category>();
    private ArrayList<Template> _templates = new ArrayList<Template>();
    
    public static DataController getInstance() {
        return _instance;
    } 
    
    public static void setInstance(DataController instance)
    {
        _instance = instance;
    }
    
    /**
     * Escapes the five XML special characters for element text and attribute values, so a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;, and null becomes the empty string. toSyncXml uses it only
     * for template names and template fields, which are written without AES.
     */
    private String xmlEncode (String s) throws Exception { 
        if (s == null) {
                return "";
        }
        int n = s.length();
        StringBuffer b = new StringBuffer (n);
        for (int i = 0; i < n; i ++) {
            char c = s.charAt (i);
            switch (c) {
            case '<':   b.append ("&lt;");  break;
            case '>':   b.append ("&gt;");  break;
            case '&':   b.append ("&amp;"); break;
            case '"':   b.append ("&quot;"); break;
            case '\'':  b.append ("&apos;"); break;
            default:    b.append (c);       break;            
            }
        }
        return b.toString ();
    }

    /**
     * Appends to the list and writes the same object to the store. No check for an existing ID is
     * made here; parseXml looks the ID up with getCategoryOrType before calling it.
     */
    void addCategory(Category value) throws Exception {
        _categories.add(value);
        _db.addCategory(value);
    }
    
    /**
     * Builds a new Item. The slots where parseItem's call passes deleteTime and mask get zero, and
     * the two slots where it passes modified and created time each get the current Unix time in
     * seconds (milliseconds divided by 1000).
     */
    void addItem(ID itemID, Category type, int iconID, String caption, String[] labels, String[] values, 
                          String memo) throws Exception {
        addItem(new Item(itemID, caption, type.id, values, labels, iconID, memo, 0L, 0, System.currentTimeMillis() / 1000L, System.currentTimeMillis() / 1000L));
    }
    
    /**
     * This write-through add is reached from mergeItem only when getItem finds no item with that
     * ID.
     */
    void addItem(Item value) throws Exception {
        _items.add(value);
        _db.addItem(value);
    }
    
    /**
     * Always appends a new option, even when one with that name already exists, and getOption
     * keeps returning the first match. loadOptions calls it only after getOption has returned
     * null.
     */
    void addOption(String name, String value) throws Exception {
        Option o = new Option();
        o.name = name; o.value = value;
        _options.add(o);
        _db.addOption(o);
    }

    void addTemplate(Template value) throws Exception {
        _templates.add(value);
        _db.addTemplate(value);
    }

    /**
     * Makes the same store call as addCategory. Whether a record counts as a type depends on its
     * parentId, not on which method added it.
     */
    void addType(Category value) throws Exception {
        _categories.add(value);
        _db.addCategory(value);
    }
    
    /**
     * Empties the store and writes back every item, category and template from memory, so the
     * lists must be fully loaded before this runs. Options are not rewritten here, and any record
     * that exists only in the store and not in memory is lost.
     */
    void changePwd() throws Exception {
        _db.deleteData();
        for (int i=0; i < _items.size(); i++) {
            Item item = _items.get(i);
            _db.addItem(item);
        }
        for (int i=0; i < _categories.size(); i++) {
            Category cat = _categories.get(i);
            _db.addCategory(cat);
        }
        for (int i=0; i < _templates.size(); i++) {
            Template template = _templates.get(i);
            _db.addTemplate(template);
        }
    }

    /**
     * Soft-deletes by stamping deleteTime and modifiedTime in Unix seconds instead of removing the
     * record. The record therefore still goes out in toSyncXml, and on the other side its non-zero
     * deleteTime makes it win the merge.
     */
    void deleteCategory(ID categoryID, boolean permanent) throws Exception {
        if (categoryID.equals(UNFILED_TYPE.id)) {
            throw new Exception("You can not delete 'Unfiled' type!");
        }
        if (categoryID.equals(UNFILED_CATEGORY.id)) {
            throw new Exception("You can not delete 'Unfiled' category!");
        }
        
        // The delete cascades. A top-level category recurses into each of its types, and a type
        // hands each of its live items to deleteItem with the same permanent flag. The category
        // and its types are stamped deleted whatever permanent says; only the items follow the
        // flag.
        for (int i=0; i < _categories.size(); i++) {
            Category cat = _categories.get(i);
            if (categoryID != null && cat.id.equals(categoryID)) {
                cat.deleteTime = System.currentTimeMillis() / 1000L;
                cat.modifiedTime = System.currentTimeMillis() / 1000L;
                _db.updateCategory(cat);
                
                //Delete nested categories.
                if (cat.parentId == null) {
                    // getTypeList does not filter on deleteTime, so types deleted earlier are
                    // stamped again with the new time.
                    ArrayList<Category> types = getTypeList(cat.id);
                    for (int j = 0; j < types.size(); j++) {
                        deleteCategory(types.get(j).id, permanent);
                    }
                }
                else {
                    // getItemList(ID) skips items whose deleteTime is non-zero, so items deleted
                    // earlier keep their original times.
                    ArrayList<Item> items = getItemList(cat.id);
                    for (int k=0; k < items.size(); k++) {
                        deleteItem(items.get(k).getID(), permanent);
                    }
                }
                
                // IDs are treated as unique: only the first match is handled, and an unknown ID
                // does nothing.
                break;
            }
        }        
    }

    /**
     * With permanent set, the item gets deleteTime and modifiedTime stamps. Otherwise it is only
     * moved under UNFILED_TYPE and keeps its old modifiedTime, so a later sync merge does not see
     * it as newer.
     */
    void deleteItem(ID itemID, boolean permanent) throws Exception {
        for (int i=0; i < _items.size(); i++) {
            Item item = _items.get(i);
            if (itemID != null && item.getID().equals(itemID)) {
                if (permanent) {
                    item.setDeleteTime(System.currentTimeMillis() / 1000L);
                    item.setModifiedTime(System.currentTimeMillis() / 1000L);
                }
                else {
                    item.setTypeUID(UNFILED_TYPE.id);
                }
                _db.updateItem(item);
                break;
            }
        }
    }
    
    /**
     * A soft delete like deleteCategory: the template stays in the list with a non-zero
     * deleteTime.
     */
    void deleteTemplate(ID tmplID) throws Exception {
        for (int i=0; i < _templates.size(); i++) {
            Template tmpl = _templates.get(i);
            if (tmplID != null && tmpl.id.equals(tmplID)) {
                tmpl.deleteTime = System.currentTimeMillis() / 1000L;
                tmpl.modifiedTime = System.currentTimeMillis() / 1000L;
                _db.updateTemplate(tmpl);
                break;
            }
        }
    }

    /**
     * Matches only top-level categories (parentId null), so a type with the same ID is skipped.
     * getType is the mirror lookup for types, and getCategoryOrType accepts either kind.
     */
    Category getCategory(ID categoryID) {
        for (int i=0; i < _categories.size(); i++) {
            Category cat = _categories.get(i);
            if (cat.parentId == null && cat.id.equals(categoryID)) {
                return cat;
            } 
        }
        return null;
    }
    
    /**
     * Returns the live list itself, with categories and types mixed together.
     */
    ArrayList<Category> getCategoryList() { 
        return _categories;
    }
    
    Category getCategoryOrType(ID categoryID){
        for (int i=0; i < _categories.size(); i++) {
            Category cat = _categories.get(i);
            if (cat.id.equals(categoryID)) {
                return cat;
            } 
        }
        return null;
    }

    /**
     * Empty input is returned as is without calling AES. key1 and iv are null when parseXml has
     * read the older signature header, and they are always null from parseItems.
     */
    String getDVXDecoded(String value, String pwd, byte[] key1, byte[] iv) throws Exception {
        if (value.equals("")) {
            return "";
        }
        return AES.decode(value, pwd, key1, iv);
    }

    /**
     * Export counterpart of getDVXDecoded. _key only selects the mode: when it is set, the key
     * actually passed is the sync key derived from _pwd and _iv, the same one parseXml derives on
     * import from the iv attribute. Otherwise AES.encode gets a null key and IV, as getDVXDecoded
     * does for the older signature.
     */
    String getDVXEncoded(String value) throws Exception {
        if (value.equals("")) {
            return "";
        }
        if (_key != null) {
            return AES.encode(value, _pwd, getSyncKey(), _iv);
        }
        return AES.encode(value, _pwd, null, null);
    }
    
    /**
     * The scan includes soft-deleted items, so mergeItem updates a deleted item instead of adding
     * a second copy.
     */
    Item getItem(ID itemID) {
        for (int i=0; i < _items.size(); i++) {
            Item item = _items.get(i);
            if (item.getID().equals(itemID)) {
                return item;
            }
        }
        return null;
    }
    
    ArrayList<Item> getItemList() {
        return _items;
    }
    
    /**
     * Returns the live items of one type, skipping soft-deleted items and items with no type. The
     * result is a new list, so removing entries from it leaves _items unchanged.
     */
    ArrayList<Item> getItemList(ID typeUID) {
        ArrayList<Item> items = new ArrayList<Item>();
        for (int i=0; i < _items.size(); i++) {
            Item item = _items.get(i);            
            if ((item.getDeleteTime() == 0) && (item.getTypeUID() != null) && (item.getTypeUID().equals(typeUID))) {                
                items.add(item);
            }
        }
        return items;
    }
    
    byte[] getKey1() {
        return _key;
    }
    
    /**
     * Compares names exactly and case-sensitively and returns the first match. The null it returns
     * for an absent name is how loadOptions spots which defaults to add.
     */
    String getOption(String name) {
        for (int i=0; i < _options.size(); i++) {
            Option o = _options.get(i);
            if (o.name.equals(name)) {
                return o.value;
            }
        }
        return null;
    }
    
    String getPwd() {
        return _pwd;
    }
    
    /**
     * Tests one bit of mask; mask 5 (binary 101), for example, gives true for positions 0 and 2
     * and false for position 1. Positions 0 to 9 correspond to the ten item fields.
     */
    boolean isMasked(int mask,int position) {
        return (((1 << position) & mask) != 0);
    }

    /**
     * Replaces all three lists with fresh ones from the store, then re-creates the Unfiled
     * category and type if the store lacks them.
     */
    void loadDatabase() throws Exception {
        _items = _db.getItems();
        _categories = _db.getCategories();
        _templates = _db.getTemplates();
        // getCategory and getType ignore deleteTime, so a soft-deleted Unfiled record still counts
        // as present.
        if (getCategory(UNFILED_CATEGORY.id) == null){
            addCategory(UNFILED_CATEGORY);
        }
        if (getType(UNFILED_TYPE.id) == null) {
            addType(UNFILED_TYPE);
        }
    }
    
    /**
     * Loads the options and adds a default only for each listed name that is absent, leaving
     * stored values untouched. A stored IterationCount of 20000 is kept, for example, while a
     * missing one becomes 10000.
     */
    void loadOptions() throws Exception {
        _options = _db.getOptions();
        if (getOption("LastSyncDate") == null)
        {
            addOption("LastSyncDate", "");
        }
        if (getOption("DropboxAutoSync") == null)
        {
            addOption("DropboxAutoSync", "0");
        }
        
        if (getOption("LogMode") == null) {
            addOption("LogMode", "1");
        }
        
        if (getOption("iv") == null) {
            addOption("iv", "");
        }

        if (getOption("Key") == null) {
            addOption("Key", "");
        }
        
        if (getOption("salt") == null) {
            addOption("salt", "");
        }
        
        if (getOption("iap") == null) {
            addOption("iap", "0");
        }
        if (getOption("AutoBackup") == null)
        {
            addOption("AutoBackup", "1");
        }
        
        if (getOption("SearchInCaption") == null)
        {
            addOption("SearchInCaption", "1");
        }
        
        if (getOption("SearchInLabels") == null)
        {
            addOption("SearchInLabels", "0");
        }
        
        if (getOption("SearchInValues") == null)
        {
            addOption("SearchInValues", "0");
        }
        
        if (getOption("SearchInMemo") == null)
        {
            addOption("SearchInMemo", "0");
        }
        
        if (getOption("QuickSearch") == null)
        {
            addOption("QuickSearch", "0");
        }
        
        if (getOption("IterationCount") == null) {
            addOption("IterationCount", "10000");
        }
        
        if (getOption("RateCount") == null) {
            addOption("RateCount", "7");
        }
        
        if (getOption("AppVersion") == null) {
            addOption("AppVersion", "");
        }
        
        if (getOption("TouchID") == null) {
            addOption("TouchID", "0");
        }
        
        if (getOption("ScreenCapture") == null) {
            addOption("ScreenCapture", "0");
        }
        
        if (getOption("ListExpanded") == null) {
            addOption("ListExpanded", "0");
        }
        
        if (getOption("DisplayTheme") == null) {
            addOption("DisplayTheme", "0");
        }
        
        if (getOption("TouchKey") == null) {
            addOption("TouchKey", "");
        }

        if (getOption("DefaultTemplate") == null) {
            addOption("DefaultTemplate", "");
        }
    }

    /**
     * Imports a bare item list. The root element is dvx with item elements directly under it;
     * there is no signature check and no key or IV, and every item is filed under UNFILED_TYPE
     * whatever type it had before. Parsing finishes before any merge, so a parse exception leaves
     * the in-memory data unchanged.
     */
    void parseItems(String xml, String pwd) throws Exception {
        XReader p = new XReader (new InputStreamReader (new ByteArrayInputStream (xml.getBytes ())));
        p.nextTag ();
        p.require (XmlPullParser.START_TAG, "dvx");
        p.nextTag ();
        ArrayList<Item> items =  new ArrayList<Item>();
        // parseItem leaves the parser on the tag after the item, so this loop next sees either
        // another item or the closing dvx tag.
        while (p.getName ().equals ("item")) {
            items.add(parseItem(p, pwd, null, null, UNFILED_TYPE.id));
        }
        p.require (XmlPullParser.END_TAG, "dvx");
        for (int i=0; i < items.size(); i++) {
            mergeItem(items.get(i));
        }
    }

    /**
     * Adds an unknown item. Otherwise it takes the incoming copy only if its modifiedTime is
     * strictly later or it carries a deleteTime: local 1000 and remote 1000 keeps the local item,
     * while remote 1001 replaces it. History is set first because updateItem does not copy it.
     */
    private void mergeItem(Item item) throws Exception {
        Item myItem = getItem(item.getID());
        if (myItem == null) {
            addItem(item);
        } else if (item.getModifiedTime() > myItem.getModifiedTime() || item.getDeleteTime() > 0) { //Item from remote is newer or deleted and needs to be updated.
            myItem.setHistory(item.getHistory());
            updateItem(item);
        }
    }

    /**
     * Reads one item element from its start tag and returns with the parser on the following tag.
     * The expected order is an optional history, up to ten field elements, an optional notes
     * element and a second optional history; when both histories appear, the later one wins. Name,
     * labels, values and notes go through getDVXDecoded, while history is kept as raw text. The
     * item is filed under categoryUID, not under any type named in the XML.
     */
    private Item parseItem(XReader p, String pwd, byte[] key, byte[] iv, ID categoryUID) throws Exception {
        String name, value, itemName, notesText, history;
        String[] labels, values;
        short iconIdNumber;
        ID itemID;
        int mask;
        long deleteTime, modifiedTime, createdTime;
        p.require (XmlPullParser.START_TAG, "item");
        itemName = getDVXDecoded(p.getAttributeValue ("name"), pwd, key, iv);
        // The icon, id and deleteTime attributes are required, and a missing one makes parsing
        // throw. modifiedTime and createdTime default to 0 when absent, so such an item only wins
        // mergeItem's newer-than check if it is deleted.
        iconIdNumber = Short.parseShort(p.getAttributeValue ("icon"));                
        itemID = new ID (p.getAttributeValue ("id"));
        deleteTime = Long.parseLong(p.getAttributeValue ("deleteTime"));
        modifiedTime = p.getAttributeValue("modifiedTime") == null ? 0 : Long.parseLong(p.getAttributeValue("modifiedTime"));
        createdTime = p.getAttributeValue("createdTime") == null ? 0 : Long.parseLong(p.getAttributeValue("createdTime"));
        
        history = "";
        p.nextTag ();
        if (p.getName().equals("history"))
        {
            p.require(XmlPullParser.START_TAG, "history");
            history = p.nextText();
            p.require(XmlPullParser.END_TAG, "history");
            p.nextTag ();
        }
        
        // Slots past the last field element stay null.
        labels = new String[10];
        values = new String[10];

        mask = 0;
        int counter = 0;
    
        // The mask attribute of field n sets bit n, so masks 1, 0, 1 on the first three fields
        // give a mask of 5. An item holds at most ten fields: an eleventh is not read, and the
        // item end-tag check that follows then throws.
        while (p.getName().equals("field") && counter < 10) {
            p.require (XmlPullParser.START_TAG, "field");
            name = p.getAttributeValue ("name");
            
            // A missing or empty name attribute gives an empty label without calling AES.
            if (name == null || name.equals("")) {
                labels[counter] = "";
            } else {
                labels[counter] = getDVXDecoded(name, pwd, key, iv);
            }
            boolean isMasked = p.getAttributeValue ("mask").equals("1");
            if (isMasked) {
                mask |= (1 << counter);
            } else {
                mask &= ~(1 << counter);
            }
            // nextText returns the element's text (empty for an empty element) and leaves the
            // parser on the field's end tag, which the require below checks.
            value = p.nextText ();
            values[counter] = getDVXDecoded(value, pwd, key, iv);
            p.require (XmlPullParser.END_TAG, "field");
            p.nextTag ();
            counter++;
        }
        
        notesText = "";
        if (p.getName ().equals ("notes")) {                    
            p.require (XmlPullParser.START_TAG, "notes");
            notesText = getDVXDecoded(p.nextText (), pwd, key, iv);
            p.require (XmlPullParser.END_TAG, "notes");
            p.nextTag ();
        }
        
        if (p.getName().equals("history"))
        {
            p.require(XmlPullParser.START_TAG, "history");
            history = p.nextText();
            p.require(XmlPullParser.END_TAG, "history");
            p.nextTag ();
        }
        
        p.require (XmlPullParser.END_TAG, "item");

        // Moves past the item end tag so the caller's loop can test the name of the next tag.
        p.nextTag ();
        return new Item(itemID, itemName, categoryUID, values, labels, iconIdNumber, notesText, deleteTime, mask, 
                        history, modifiedTime, createdTime);
    }
    
    /**
     * Full sync import. It returns false without touching any data when the header signature does
     * not match pwd, or when the root carries neither signature attribute. Otherwise it parses all
     * categories, types, items and templates into local lists and merges them only after the
     * closing datavault tag is confirmed, so a parse exception leaves memory and store unchanged.
     */
    boolean parseXml(String xml, String pwd) throws Exception {
        Log.d("DataVault", "Started xml parsing....");
        ID id, categoryUID;
        long deleteTime, modifiedTime, createdTime;
        byte[] key = null; 
        byte[] iv = null;

        ByteArrayInputStream bis = new ByteArrayInputStream (xml.getBytes ());
        XReader p = new XReader (new InputStreamReader (bis));
        p.nextTag ();
        p.require (XmlPullParser.START_TAG, "datavault");
        
        // The raw text is tested rather than the parsed attributes, so the signature attribute
        // must come first, one space after <datavault, as getSignature writes it. The older form
        // compares Utils.md5(pwd) case-insensitively with the start of the document.
        if (xml.startsWith("<datavault signature=")) {
            StringBuffer check = new StringBuffer();
            check.append("<datavault").append(" signature=\"").append(Utils.md5(pwd)).append("\"");
            if (!xml.toLowerCase().startsWith(check.toString().toLowerCase())) {
                return false;
            }
        }
        else if (xml.startsWith("<datavault signature2=")){
            // The newer form derives the key from pwd and a salt built around the iv attribute. It
            // then re-encodes the first three characters of pwd (all of pwd when it has three or
            // fewer, so secret gives sec) and requires an exact match with signature2, the same
            // value getSignature writes.
            String signature2 = p.getAttributeValue("signature2");
            iv = Base64.decode(p.getAttributeValue("iv"));
            // The array is 8 + 16 + 9 = 33 bytes, so it fits an IV of exactly 16 bytes. A longer
            // IV makes arraycopy throw, and a shorter one leaves zero bytes at the end.
            byte[] passwordSalt = new byte[33]; //Salt is "Talravio", then the IV, then "DataVault".
            System.arraycopy("Talravio".getBytes("UTF-8"), 0, passwordSalt, 0, "Talravio".getBytes("UTF-8").length);
            System.arraycopy(iv, 0, passwordSalt, "Talravio".getBytes("UTF-8").length, iv.length);
            System.arraycopy("DataVault".getBytes("UTF-8"), 0, passwordSalt, "Talravio".getBytes("UTF-8").length + iv.length, "DataVault".getBytes("UTF-8").length);
            key = AES.getKey(pwd, passwordSalt, AES.SYNC_ITERATION_COUNT);
            if (!signature2.equals(AES.encode(pwd.length() > 3 ? pwd.substring(0, 3) : pwd, pwd, key, iv)))
            {
                return false;
            }
        }
        else {
            return false;
        }
        
        ArrayList<Item> items =  new ArrayList<Item>();
        ArrayList<Category> categories =  new ArrayList<Category>();
        ArrayList<Template> templates =  new ArrayList<Template>();
        
        // A top-level history element is skipped if present; toSyncXml does not write one.
        p.nextTag ();
        if (p.getName().equals("history"))
        {
            p.require(XmlPullParser.START_TAG, "history");
            p.nextText();
            p.require(XmlPullParser.END_TAG, "history");
            p.nextTag ();
        }
        
        // Each category carries a required history element right after its start tag, followed by
        // its types. Each type likewise has a required history, followed by its items. Items take
        // the enclosing type's ID as their type, and types take the enclosing category's ID as
        // their parent.
        while (p.getName().equals("category")) {
            String categoryName;
            
            
            p.require (XmlPullParser.START_TAG, "category");
            categoryName = getDVXDecoded(p.getAttributeValue("name"), pwd, key, iv);
            id = new ID(p.getAttributeValue("id"));
            deleteTime = Long.parseLong(p.getAttributeValue("deleteTime"));
            modifiedTime = p.getAttributeValue("modifiedTime") == null ? 0 : Long.parseLong(p.getAttributeValue("modifiedTime"));
            createdTime = p.getAttributeValue("createdTime") == null ? 0 : Long.parseLong(p.getAttributeValue("createdTime"));
            
            p.nextTag ();
            p.require(XmlPullParser.START_TAG, "history");
            String history = p.nextText();
            p.require(XmlPullParser.END_TAG, "history");
            
            // A top-level category, so its parent ID is null.
            categories.add(new Category(categoryName, id, null, deleteTime, history, modifiedTime, createdTime));
            p.nextTag ();
            
            while (p.getName().equals("type"))
            {
                p.require(XmlPullParser.START_TAG, "type");
                categoryName = getDVXDecoded(p.getAttributeValue("name"), pwd, key, iv);
                categoryUID = new ID(p.getAttributeValue("id"));
                deleteTime = Long.parseLong(p.getAttributeValue("deleteTime"));
                modifiedTime = p.getAttributeValue("modifiedTime") == null ? 0 : Long.parseLong(p.getAttributeValue("modifiedTime"));
                createdTime = p.getAttributeValue("createdTime") == null ? 0 : Long.parseLong(p.getAttributeValue("createdTime"));
                
                p.nextTag ();
                p.require(XmlPullParser.START_TAG, "history");
                history = p.nextText();
                p.require(XmlPullParser.END_TAG, "history");
                
                categories.add(new Category(categoryName, categoryUID, id, deleteTime, history, modifiedTime, createdTime));
                p.nextTag ();
            
                // Items nest inside their type element. Because parseItem returns on the next tag,
                // the loop stops at the type's end tag.
                while (p.getName ().equals ("item")) {
                    items.add(parseItem(p, pwd, key, iv, categoryUID));
                }
                
                p.require(XmlPullParser.END_TAG, "type");
        
                p.nextTag ();
            }
            
            p.require(XmlPullParser.END_TAG, "category");
            
            p.nextTag ();
        } //End of category parsing.
            
        //templates
        while (p.getName ().equals ("template")) {
            String tmplName;
            short iconIdNumber;
            
            p.require (XmlPullParser.START_TAG, "template");
            // Template names and fields do not go through getDVXDecoded, matching toSyncXml, which
            // writes them with xmlEncode instead of AES.
            tmplName = new String(p.getAttributeValue ("name").getBytes(), "UTF-8");
            iconIdNumber = Short.parseShort(p.getAttributeValue ("icon"));                
            id = new ID (p.getAttributeValue ("id"));
            deleteTime = Long.parseLong(p.getAttributeValue ("deleteTime"));
            modifiedTime = p.getAttributeValue("modifiedTime") == null ? 0 : Long.parseLong(p.getAttributeValue("modifiedTime"));
            createdTime = p.getAttributeValue("createdTime") == null ? 0 : Long.parseLong(p.getAttributeValue("createdTime"));
                            
            p.nextTag ();
            String tmplHistory = "";
            if (p.getName().equals("history"))
            {
                p.require(XmlPullParser.START_TAG, "history");
                tmplHistory = p.nextText();
                p.require(XmlPullParser.END_TAG, "history");
                p.nextTag ();
            }
                
            // Ten slots are kept and any unfilled ones stay null; more than twelve field elements
            // make the template end-tag check throw.
            String[] values = new String[10];

            int counter = 0;
            while (p.getName().equals("field") && counter < 10) {
                p.require (XmlPullParser.START_TAG, "field");
                values[counter] = new String(p.nextText ().getBytes(), "UTF-8");
                p.require (XmlPullParser.END_TAG, "field");
                p.nextTag ();
                counter++;
            }
            //Skip up to two extra fields.
            if (p.getName().equals("field"))
            {
                p.require(XmlPullParser.START_TAG, "field");
                p.nextText();
                p.require(XmlPullParser.END_TAG, "field");
                p.nextTag();
                if (p.getName().equals("field"))
                {
                    p.require(XmlPullParser.START_TAG, "field");
                    p.nextText();
                    p.require(XmlPullParser.END_TAG, "field");
                    p.nextTag();
                }
            }
            // A history after the fields overrides one read before them.
            if (p.getName().equals("history"))
            {
                p.require(XmlPullParser.START_TAG, "history");
                tmplHistory = p.nextText();
                p.require(XmlPullParser.END_TAG, "history");
                p.nextTag ();
            }
                
            p.require (XmlPullParser.END_TAG, "template");
            
            p.nextTag ();
            templates.add(new Template(id, tmplName, values, iconIdNumber, deleteTime, tmplHistory, modifiedTime, createdTime));
        } //End of template parsing.
        
        p.require (XmlPullParser.END_TAG, "datavault");
        
        // The merge runs categories and types first, then items, then templates. For each record,
        // an unknown ID is added, and a known one is replaced only when the incoming modifiedTime
        // is strictly later or its deleteTime is non-zero. History is copied separately because
        // the update methods do not copy it.
        Log.d("DataVault", "Resolving conflicts....");
        for (int i=0; i < categories.size(); i++) {
            Category category = categories.get(i);
            Category myCategory = getCategoryOrType(category.id);
            if (myCategory == null) {
                addCategory(category);
            } else if (category.modifiedTime > myCategory.modifiedTime || category.deleteTime > 0) { //Category from remote is newer or deleted and needs to be updated.
                // myCategory is the same list entry that updateCategory then writes to the store,
                // so the new history is in place when the record is written.
                myCategory.history = category.history;
                updateCategory(category);
            }
        }
        
        for (int i=0; i < items.size(); i++) {
            mergeItem(items.get(i));
        }

        for (int i=0; i < templates.size(); i++) {
            Template template = templates.get(i);
            Template myTemplate = getTemplate(template.id);
            if (myTemplate == null) {
                addTemplate(template);
            } else if (template.modifiedTime > myTemplate.modifiedTime || template.deleteTime > 0) { //Template from remote is newer or deleted and needs to be updated.
                myTemplate.history = template.history;
                updateTemplate(template);
            }
        }
        Log.d("DataVault", "Sync is finished!");
        return true;
    }  
    
    /**
     * Writes the given object straight to the store without touching _categories, so a change only
     * reaches memory if the object is the one held in the list.
     */
    void saveCategory(Category category) throws Exception {
        _db.updateCategory(category);
    }
    public void setDB(DBHelper value) {
            _db = value;
    }

    /**
     * Must run before any encoding, signature or store call. It stores the password, key and IV in
     * the static fields, clears the cached sync key so getSyncKey re-derives it, and hands all
     * three to the store's init.
     */
    void setPwd(String value, byte[] key1, byte[] iv) throws Exception {
        _pwd = value;
        _key = key1;
        _iv = iv;
        _syncKey = null;
        _db.init(_pwd, key1, iv);
    }

    /**
     * Stores the password, encoded by _db, under WebDavPwd. updateOption does nothing when no
     * option of that name exists; initDatabase adds it, but loadOptions does not.
     */
    void setWebDavPwd(String wdpwd) throws Exception {
        updateOption("WebDavPwd", _db.getEncoded(wdpwd));
    }

    /**
     * Writes the whole vault, deleted records included, so deletions reach the other side and win
     * there through their deleteTime. Lists are walked from the end, with categories before
     * templates; each top-level category is followed by its types, and each type by its items. A
     * history element is always written because parseXml requires one after each category and type
     * start tag. Items whose type ID matches no listed type are not written.
     */
    String toSyncXml() throws Exception {
        StringBuffer buf = new StringBuffer (getSignature ()).append ('\n');
        //Exporting all categories with their types and items.
        for (int i=_categories.size()-1; i >= 0; i--) {
            Category category = _categories.get(i);
            if (category.parentId == null) {
                buf.append ("<category name=\"").append (getDVXEncoded (category.name)).append ("\" id=\"").append(category.id.toHexString()).append("\" deleteTime=\"").append(category.deleteTime).append("\" modifiedTime=\"")
                .append(category.modifiedTime).append("\" createdTime=\"").append(category.createdTime).append("\">").append ('\n') .append("<history>").append(category.history).append("</history>").append('\n');
                ArrayList<Category> types = getTypeList(category.id);
                for (int j=types.size()-1; j >= 0; j--) {
                    Category type = types.get(j);
                    buf.append ("<type name=\"").append (getDVXEncoded (type.name)).append ("\" id=\"").append(type.id.toHexString()).append("\" deleteTime=\"").append(type.deleteTime).append("\" modifiedTime=\"")
                    .append(type.modifiedTime).append("\" createdTime=\"").append(type.createdTime).append("\">").append ('\n').append("<history>").append(type.history).append("</history>").append('\n');
                    // For each type the whole item list is scanned, so the cost grows as types
                    // times items. Items are matched by type ID only, regardless of deleteTime.
                    for (int k=_items.size()-1; k >= 0; k--) {
                        Item item = _items.get(k);
                        if (item.getTypeUID ().equals (type.id)) {
                            buf.append ("<item name=\"").append (getDVXEncoded (item.getCaption ())).append ("\" icon=\"").append (item.getIconID ())
                            .append ("\" id=\"").append (item.getID().toHexString()).append ("\" deleteTime=\"").append(item.getDeleteTime()).append("\" modifiedTime=\"").append(item.getModifiedTime())
                            .append("\" createdTime=\"").append(item.getCreatedTime()).append("\">").append ('\n');
                            // Exactly ten fields are written per item, each with its mask bit as 1
                            // or 0, so the labels and values arrays need at least ten entries.
                            for (int l=0; l < 10; l++) {
                                buf.append ("<field name=\"").append (getDVXEncoded (item.getLabels ()[l])).append ("\"").append(" mask=\"").append(isMasked(item.getMask(), l) ? "1" : "0")
                                .append("\">").append (getDVXEncoded(item.getValues()[l])).append ("</field>").append ('\n');
                            }
                            buf.append ("<notes>").append (getDVXEncoded (item.getMemo ())).append ("</notes>").append ('\n');
                            // History is written as is, without AES, matching parseItem, which
                            // reads it without decoding.
                            buf.append("<history>").append(item.getHistory()).append("</history>").append('\n');
                            buf.append ("</item>").append ('\n');
                        }
                    }
                    buf.append ("</type>").append ('\n');
                }
                buf.append ("</category>").append ('\n');
            }
        }
        
        //Exporting templates.
        for (int i=_templates.size() - 1; i >= 0; i--) {
            Template template = _templates.get(i);
            // Template names and fields go through xmlEncode only, not AES. Every entry of values
            // is written, which is ten for the built-in templates.
            buf.append("<template name=\"").append(xmlEncode(template.name)).append("\" icon=\"").append(template.iconId)
            .append("\" id=\"").append(template.id.toHexString()).append("\" deleteTime=\"").append(template.deleteTime).append("\" modifiedTime=\"")
            .append(template.modifiedTime).append("\" createdTime=\"").append(template.createdTime).append("\">").append('\n');
            
            for (int k=0; k < template.values.length; k++) {
                buf.append("<field>").append(xmlEncode(template.values[k])).append("</field>").append('\n');
            }
            
            buf.append("<history>").append(template.history).append("</history>").append('\n');
            
            buf.append("</template>").append('\n');
        }
        buf.append ("</datavault>");
        return buf.toString ();
    }
    
    /**
     * Copies name, parent, times and the expanded flag onto the list entry with the same ID and
     * writes that entry. History is not copied, so parseXml sets it beforehand. Nothing happens
     * when the ID is not in the list.
     */
    void updateCategory(Category category) throws Exception {
        for (int i=0; i < _categories.size(); i++) {
            Category cat = _categories.get(i);
            if (category != null && cat.id.equals(category.id)) {
                cat.name = category.name;
                cat.parentId = category.parentId;
                cat.deleteTime = category.deleteTime;
                cat.modifiedTime = category.modifiedTime;
                cat.createdTime = category.createdTime;
                cat.expanded = category.expanded;
                
                _db.updateCategory(cat);
                break;
            }
        }
    }
    /**
     * Copies every field except history onto the existing item with the same ID. The labels and
     * values arrays are shared with source, not copied.
     */
    void updateItem(Item source) throws Exception {
        for (int i=0; i < _items.size(); i++) {
            Item item = _items.get(i);
            if (source != null && item.getID().equals(source.getID())) {
                item._caption = source._caption;
                item._iconID = source._iconID;
                item._labels = source._labels;
                item._values = source._values;
                item._mask = source._mask;
                item._memo = source._memo;
                item._typeUID = source._typeUID;
                item._deleteTime = source._deleteTime;
                item._modifiedTime = source._modifiedTime;
                item._createdTime = source._createdTime;
                
                _db.updateItem(item);
                break;
            }
        }
    }

    /**
     * Only changes an existing option; unlike addOption it never creates one, so an unknown name
     * is silently ignored.
     */
    void updateOption(String name, String value) throws Exception {
        for (int i=0; i < _options.size(); i++) {
            Option o = _options.get(i);
            if (o.name.equals(name)) {
                o.value = value;
                _db.updateOption(o);
                break;
            }
        }
    }
    
    /**
     * Copies name, values (the same array, now shared), icon and times. History and any other
     * fields stay as they were.
     */
    void updateTemplate(Template source) throws Exception {
        for (int i=0; i < _templates.size(); i++) {
            Template template = _templates.get(i);
            if (source != null && template.id.equals(source.id)) {
                template.name = source.name;
                template.values = source.values;
                template.iconId = source.iconId;
                template.deleteTime = source.deleteTime;
                template.modifiedTime = source.modifiedTime;
                template.createdTime = source.createdTime;
                
                _db.updateTemplate(template);
                break;
            }
        }
    }
    
    /**
     * Clears the store only; the in-memory lists keep their contents until loadDatabase or
     * loadOptions replaces them.
     */
    void wipe() throws Exception {
        _db.deleteData();
    }

    /**
     * Builds the opening datavault tag that parseXml checks. With LogMode 1 it writes signature2,
     * which is the first three characters of _pwd encoded with the sync key, plus Base64.encode of
     * the IV so the importer can rebuild the same key. Any other value writes the older Utils.md5
     * form. LogMode must exist, which loadOptions and initDatabase both provide.
     */
    String getSignature() throws Exception {
        if (getOption("LogMode").equals("1")) {
            String signature2 = AES.encode(_pwd.length() > 3 ? _pwd.substring(0, 3) : _pwd, _pwd, getSyncKey(), _iv);
            StringBuffer buffer = new StringBuffer();
            buffer.append("<datavault").append(" signature2=\"").append(signature2).append("\" iv=\"").append(Base64.encode(_iv)).append("\">");
            return buffer.toString();
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("<datavault").append(" signature=\"").append(Utils.md5(_pwd)).append("\">");
        return buffer.toString();
    }

    /**
     * Derives the key once per password and IV and caches it in the static _syncKey until setPwd
     * clears it, so _pwd and _iv must already be set. The salt layout matches the one in parseXml,
     * so export and import pass AES.getKey the same inputs for the same password and IV.
     */
    byte[] getSyncKey() throws Exception
    {
        if (_syncKey == null) {
            byte[] passwordSalt = new byte[33]; //Salt is "Talravio", then the IV, then "DataVault".
            System.arraycopy("Talravio".getBytes("UTF-8"), 0, passwordSalt, 0, "Talravio".getBytes("UTF-8").length);
            System.arraycopy(_iv, 0, passwordSalt, "Talravio".getBytes("UTF-8").length, _iv.length);
            System.arraycopy("DataVault".getBytes("UTF-8"), 0, passwordSalt, "Talravio".getBytes("UTF-8").length + _iv.length, "DataVault".getBytes("UTF-8").length);
            _syncKey = AES.getKey(_pwd, passwordSalt, AES.SYNC_ITERATION_COUNT);
        }
        return _syncKey;
    }
    
    /**
     * Matches any template by ID, soft-deleted ones included.
     */
    Template getTemplate(ID templateID) {
        for (int i=0; i < _templates.size(); i++) {
            Template template = _templates.get(i);
            if (template.id.equals(templateID)) {
                return template;
            }
        }
        return null;
    }
    
    ArrayList<Template> getTemplateList() {
        return _templates;
    }    
    
    /**
     * Matches types only (non-null parentId), soft-deleted ones included.
     */
    Category getType(ID id) {
        for (int i=0; i < _categories.size(); i++) {
            Category cat = _categories.get(i);
            if (cat.parentId != null && cat.id.equals(id)) {
                return cat;
            } 
        }
        return null;
    }
    
    /**
     * Reads the stored value back through the store's decoder. getOption returns null if WebDavPwd
     * was never added.
     */
    String getWebDavPwd() throws Exception {
        return _db.getDecoded(getOption("WebDavPwd"));
    }

    /**
     * Returns the children of one category in list order, deleted ones included; toSyncXml walks
     * the result backwards.
     */
    ArrayList<Category> getTypeList(ID categoryUID) {
        ArrayList<Category> types = new ArrayList<Category>();
        for (int i=0; i < _categories.size(); i++) {
            Category cat = _categories.get(i);
            if (cat.parentId != null && cat.parentId.equals(categoryUID)) {
                types.add(cat);
            }
        }
        return types;
    }
    
    /**
     * A top-level category has nested items when any of its non-deleted types has a live item; a
     * type has them when any live item carries its ID. Recursion goes only one level deep, because
     * a type is handled by the item branch.
     */
    boolean hasNestedItems(Category category) {
        if (category.parentId == null) {
            for (int i=0; i < _categories.size(); i++) {
                Category cat = _categories.get(i);
                if (cat.parentId != null && cat.deleteTime == 0 && cat.parentId.equals(category.id)) {
                    if (hasNestedItems(cat)) {
                        return true;
                    }
                }
            }
        }
        else {
            for (int i=0; i < _items.size(); i++) {
                Item item = _items.get(i);
                if (item.getDeleteTime() == 0) {
                    if ((item.getTypeUID() != null) && (item.getTypeUID().equals(category.id))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Seeds a new vault with the Unfiled, Personal and Business categories, their types, eight
     * sample items, all twenty-five built-in templates and the default options, each written
     * through to the store. Categories are added before types, and types before the items filed
     * under them.
     */
    protected void initDatabase() throws Exception {
        addCategory(UNFILED_CATEGORY);
        addCategory(PERSONAL_CATEGORY);
        addCategory(BUSINESS_CATEGORY);
        addType(IVENTORY_TYPE);
        addType(MEMBERSHIP_TYPE);
        addType(SERIAL_NUMBERS_TYPE);
        addType(UNFILED_TYPE);
        addType(BUSINESS_LOGINS_TYPE);
        addType(BUSINESS_BANK_ACCOUNT_TYPE);
        addType(PRESCRIPTION_TYPE);
        addType(TRAVEL_TYPE);
        addType(INSURANCE_TYPE);
        addType(PERSONAL_CREDIT_CARDS_TYPE);
        addType(PERSONAL_BANK_ACCOUNT_TYPE);
        addType(BUSINESS_CREDIT_CARDS_TYPE);
        addType(IDENTIFICATION_TYPE);
        addType(PERSONAL_LOGINS_TYPE);
        
        // One value array is passed to all eight sample items.
        String[] invalues = { "Your Information Here", "", "", "", "", "", "", "", "", "" };
        addItem(new ID(19), PERSONAL_LOGINS_TYPE, 7, "Email (sample)", 
                new String[] { "URL", "Username", "Password", "Incoming mail (POP3)", "Outgoing mail (SMTP)", "", "", "", "", "" }, invalues, "");    
        
        addItem(new ID(20), PERSONAL_CREDIT_CARDS_TYPE, 23, "Visa (sample)", 
                new String[] { "Bank", "Number", "Expires", "PIN", "Security Code", "Credit Card ID", "Customer Service","","","" }, invalues, "");    
         
        addItem(new ID(51), PERSONAL_BANK_ACCOUNT_TYPE, 0, "Checking Account (sample)", LABELS0, invalues, "");
        addItem(new ID(52), BUSINESS_CREDIT_CARDS_TYPE, 24, "Master Card (sample)", LABELS19, invalues, "");
        addItem(new ID(53), IDENTIFICATION_TYPE, 5, "Driver License (sample)", LABELS2, invalues, "");    
        addItem(new ID(54), TRAVEL_TYPE, 8, "Frequent Flyer (sample)", LABELS4, invalues, "");              
        addItem(new ID(55), BUSINESS_LOGINS_TYPE, 10, "Login (sample)", 
                new String[] { "Web Site", "Username", "Password", "", "", "", "", "", "", "" }, invalues, "");              
        addItem(new ID(56), MEMBERSHIP_TYPE, 44, "Membership (sample)", 
                new String[] { "", "", "", "", "", "", "", "", "", "" }, invalues, "");              
        
        addTemplate(CHECKING_TEMPLATE);
        addTemplate(VISA_TEMPLATE);
        addTemplate(MASTERCHARGE_TEMPLATE);
        addTemplate(DRIVER_LICENSE_TEMPLATE);
        addTemplate(EMAIL_TEMPLATE);
        addTemplate(FREQUENT_FLYER_TEMPLATE);
        addTemplate(INSURANCE_TEMPLATE);
        addTemplate(FINANCIAL_TEMPLATE);
        addTemplate(BUSINESS_TEMPLATE);
        addTemplate(MEMBERSHIP_TEMPLATE);
        addTemplate(LOGIN_TEMPLATE);
        addTemplate(VEHICLE_TEMPLATE);
        addTemplate(PRESRIPTION_TEMPLATE);
        addTemplate(TRAVEL_CLUB_TEMPLATE);
        addTemplate(REGISTRATION_KEY_TEMPLATE);
        addTemplate(BANK_ACCOUNT_TEMPLATE);
        addTemplate(BUSINESS_CONTACT_TEMPLATE);
        addTemplate(PERSONAL_CONTACT_TEMPLATE);
        addTemplate(NOTE_TEMPLATE);
        addTemplate(HEALTH_TEMPLATE);
        addTemplate(CREDIT_CARD_TEMPLATE);
        addTemplate(EVENT_TEMPLATE);
        addTemplate(CALLING_CARD_TEMPLATE);
        addTemplate(VOICE_MAIL_TEMPLATE);
        addTemplate(HOME_TEMPLATE);        
        
        // These are the defaults for a new vault. loadOptions only adds names missing from the
        // store, so where the two sets differ these values stand; AutoBackup, for example, stays 0
        // rather than 1.
        addOption("HintQuestion", "");
        addOption("HintAnswer", "");
        addOption("Pwd", "");
        addOption("TimeOut", "3");
        addOption("LockTime", "5");
        addOption("TimeOutAction", "0");
        addOption("Att", "0");
        addOption("MaxAtt", "10");
        addOption("HintAtt", "0");
        addOption("MaxHintAtt", "10");
        addOption("Keyboard", "0");
        addOption("Addr", "192.168.0.1");
        addOption("Theme", "0");
        addOption("TreeView", "0");
        addOption("Port", "8008");
        addOption("MaskPwd", "1");
        
        addOption("SyncMethod", "0");
        addOption("WebDavServer", "0");
        addOption("WebDavName", "");
        addOption("WebDavPwd", "");
        addOption("LastSyncDate", "");
        
        addOption("DropboxAutoSync", "");
        addOption("LogMode", "1");
        addOption("iv", "0");
        addOption("Key", "");
        addOption("Search", "1");
        addOption("AutoBackup", "0");
        addOption("DbVer", "1");
        addOption("SelectedItem", "0");

        // Stored as a single comma-separated string of icon numbers.
        addOption("Icons", "0,21,11,65,66,67,23,24,63,64,10,38,92,94,7,43,58,48,52,54,50,51,49,53,8,5,6,9,37,20,59,62,61,60,34,45,44,41,42,1,"
                           + "40,28,27,15,36,35,46,47,31,22,2,39,18,19,73,55,56,57,16,30,33,32,17,25,26,14,4,29,68,69,70,71,72,3,74,75,76,77,78,79,80,81,"
                           + "82,90,84,85,86,87,88,89,83,91,12,93,13,95,96,97,98,99");
        // Works on copies read back, so later edits never change the sample constants above.
        loadDatabase();
    }
}
