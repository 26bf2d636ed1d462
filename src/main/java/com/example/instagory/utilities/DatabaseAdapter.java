/*
 * Stores user-defined categories and the users filed under them in a local SQLite database made of
 * three tables: categories, users, and a categories_users link table that pairs a category id with
 * a user id. The constructor opens the writable database, creating and seeding it on first use
 * through the nested helper. Each public method then runs one query or write on that shared
 * handle. Users are stored once and updated on re-insert, while memberships are separate link rows
 * that can be added, checked, listed or removed per category.
 */
package com.example.instagory.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.instagory.holders.CategoriesInformationHolder;
import com.example.instagory.holders.UsersInformationHolder;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAdapter {
    private List<CategoriesInformationHolder> categoriesInformation = new ArrayList<CategoriesInformationHolder>();
    private List<UsersInformationHolder> usersInformation = new ArrayList<UsersInformationHolder>();
    /**
     * Selecting every column lets getAllCategories read by position, matching the create
     * statement: 0 is _id, 1 is name, 2 is category_icon.
     */
    final String[] allColumns = new String[]{
            "*"
    };
    CategoriesUsersDatabase categoriesUsersDatabase;
    SQLiteDatabase writableCategoriesUsersDB;
    /**
     * This one instance is shared by every write method, and each of them replaces it with a new
     * object first so keys from an earlier write are not carried into the next.
     */
    ContentValues contentValues;

    /**
     * getWritableDatabase runs the helper's onCreate here when the database file does not yet
     * exist, so tables and seed rows are ready before any other method is called.
     */
    public DatabaseAdapter(Context context) {
        categoriesUsersDatabase = new CategoriesUsersDatabase(context);
        writableCategoriesUsersDB = categoriesUsersDatabase.getWritableDatabase();
    }

    /**
     * Returns the new row's _id, or -1 if SQLite rejected the insert.
     */
    public long insertNewCategory(String name, int icon) {
        contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("category_icon", icon);
        return writableCategoriesUsersDB.insert("categories", null,
                contentValues);
    }

    public List<CategoriesInformationHolder> getAllCategories() {
        // A new list is built on every call, so a list returned earlier is not changed by later
        // calls.
        categoriesInformation = new ArrayList<CategoriesInformationHolder>();
        Cursor allCategories = writableCategoriesUsersDB.query("categories",
                allColumns, null, null, null, null, null);
        while (allCategories.moveToNext()) {
            categoriesInformation
                    .add(new CategoriesInformationHolder(allCategories.getInt(0),
                            allCategories.getString(1), allCategories
                            .getInt(2)));
        }
        allCategories.close();
        return categoriesInformation;
    }

    /**
     * Removes the category row and then all of its link rows; the users rows themselves are kept
     * even if no category refers to them any more.
     */
    public void deleteCategory(int categoryID) {
        writableCategoriesUsersDB.delete("categories", "_id=?",
                new String[]{String.valueOf(categoryID)});
        writableCategoriesUsersDB.delete("categories_users", "category_id=?",
                new String[]{String.valueOf(categoryID)});
    }

    /**
     * Upserts the user row: it inserts when user_id is absent, otherwise it refreshes only the
     * full name and picture, leaving the stored username as it was. A link row is then always
     * inserted, so a second call with the same pair adds another row and getCategorysUsers would
     * list that user twice.
     */
    public void insertUsersIntoCategory(int categoryID, int userID,
                                        String username, String fullName, String picture) {
        String QUERY = "SELECT user_id FROM users WHERE user_id=?;";
        Cursor user = writableCategoriesUsersDB.rawQuery(QUERY,
                new String[]{String.valueOf(userID)});
        if (user.getCount() == 0) {
            contentValues = new ContentValues();
            contentValues.put("user_id", userID);
            contentValues.put("username", username);
            contentValues.put("user_fullname", fullName);
            contentValues.put("user_picture", picture);
            writableCategoriesUsersDB.insert("users", null, contentValues);
        } else {
            contentValues = new ContentValues();
            contentValues.put("user_fullname", fullName);
            contentValues.put("user_picture", picture);
            writableCategoriesUsersDB.update("users",
                    contentValues, "user_id=?",
                    new String[]{String.valueOf(userID)});
        }
        user.close();

        contentValues = new ContentValues();
        contentValues.put("category_id", categoryID);
        contentValues.put("user_id", userID);
        writableCategoriesUsersDB.insert("categories_users", null,
                contentValues);
    }

    public List<UsersInformationHolder> getCategorysUsers(int categoryID) {
        usersInformation = new ArrayList<UsersInformationHolder>();
        // SELECT * over the join puts the users columns first (0 user_id, 1 username, 2
        // user_fullname, 3 user_picture), followed by the link columns. Only the first four are
        // read, and each holder gets true as its last argument.
        String QUERY = "SELECT * FROM " + CategoriesUsersDatabase.TABLE_USERS
                + " INNER JOIN " + CategoriesUsersDatabase.TABLE_CATEGORIES_USERS
                + " ON categories_users.user_id = users.user_id WHERE "
                + CategoriesUsersDatabase.TABLE_CATEGORIES_USERS + ".category_id=?;";
        Cursor allCategorysUser = writableCategoriesUsersDB.rawQuery(QUERY,
                new String[]{String.valueOf(categoryID)});
        while (allCategorysUser.moveToNext()) {
            usersInformation
                    .add(new UsersInformationHolder(allCategorysUser.getInt(0),
                            allCategorysUser.getString(1), allCategorysUser
                            .getString(2), allCategorysUser.getString(3),
                            true));
        }
        allCategorysUser.close();
        return usersInformation;
    }

    public void removeUserFromCategory(int categoryID, int userID) {
        writableCategoriesUsersDB.delete(
                CategoriesUsersDatabase.TABLE_CATEGORIES_USERS,
                "category_id=? AND user_id=?", new String[]{
                String.valueOf(categoryID), String.valueOf(userID)});
    }

    /**
     * Any matching link row gives true, including when duplicate rows exist for the pair.
     */
    public boolean isInThisCategory(int categoryID, int userID) {
        String QUERY = "SELECT * FROM categories_users WHERE category_id=? AND user_id=?;";
        Cursor allCategorysUser = writableCategoriesUsersDB.rawQuery(QUERY,
                new String[]{String.valueOf(categoryID),
                        String.valueOf(userID)});
        int count = allCategorysUser.getCount();
        allCategorysUser.close();
        if (count > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns only user ids, in cursor order. Duplicate link rows yield repeated ids.
     */
    public ArrayList<Integer> getAllUsersInCategory(int categoryID) {
        ArrayList<Integer> allUsersInCategory = new ArrayList<Integer>();
        String QUERY = "SELECT user_id FROM "
                + CategoriesUsersDatabase.TABLE_CATEGORIES_USERS
                + "  WHERE category_id=?;";
        Cursor cursor = writableCategoriesUsersDB.rawQuery(QUERY,
                new String[]{String.valueOf(categoryID)});
        while (cursor.moveToNext()) {
            allUsersInCategory.add(cursor.getInt(0));
        }
        cursor.close();
        return allUsersInCategory;
    }

    public class CategoriesUsersDatabase extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "categories_users";
        private static final int DATABASE_VERSION = 1;
        private static final String TABLE_CATEGORIES = "categories";
        private static final String TABLE_CATEGORIES_USERS = "categories_users";
        private static final String TABLE_USERS = "users";
        private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE " + TABLE_CATEGORIES
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,  name VARCHAR(255), category_icon INTEGER);";
        private static final String CREATE_TABLE_USERS = "CREATE TABLE " + TABLE_USERS
                + "(user_id INTEGER PRIMARY KEY, username VARCHAR(255), user_fullname VARCHAR(255), user_picture TEXT);";
        private static final String CREATE_TABLE_CATEGORIES_USERS = "CREATE TABLE " + TABLE_CATEGORIES_USERS
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,  category_id INTEGER, user_id INTEGER);";

        /**
         * Seeds five categories with icons 1 to 5. On a fresh database, AUTOINCREMENT gives them
         * _id 1 to 5 in that order.
         */
        private final static String INSERT_PREDEFINED_CATEGORIES = "INSERT INTO categories (name, category_icon) " +
                "VALUES ('Family', 1), ('Movies', 2), ('Music', 3), ('Foods', 4), ('Shops', 5);";
        private Context context;

        public CategoriesUsersDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Any failing statement is caught and printed, so the statements after it are skipped
            // and onCreate still returns normally.
            try {
                db.execSQL(CREATE_TABLE_CATEGORIES);
                db.execSQL(CREATE_TABLE_USERS);
                db.execSQL(CREATE_TABLE_CATEGORIES_USERS);
                db.execSQL(INSERT_PREDEFINED_CATEGORIES);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Any version change drops all three tables and recreates them, discarding stored users
         * and memberships and restoring only the five seed categories.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES_USERS);
            onCreate(db);
        }
    }

}
