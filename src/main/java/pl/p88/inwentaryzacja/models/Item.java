/*
 * Defines the Room storage for inventory items: the Item entity, its DAO and the database that
 * exposes it. Each row is keyed by its barcode string, and toString turns a row into labelled text
 * for display. The DAO reads all rows, sorted or not, counts them and looks one up by code. It
 * also inserts, updates and deletes rows by that key.
 */
package pl.p88.inwentaryzacja.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Delete;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.Update;

import java.util.List;

import pl.p88.inwentaryzacja.R;

import static androidx.room.OnConflictStrategy.IGNORE;

@Entity
public class Item {
    /**
     * The barcode is the primary key, so two items cannot share a code.
     */
    @PrimaryKey
    @NonNull
    public String code;
    public String type;
    public String number;
    public String name;
    public String serial;
    @ColumnInfo(name = "characteristic")
    public String characteristic;
    public String location;
    /**
     * Defaults to false; nothing in this file sets it.
     */
    public boolean checked;

    public Item(@NonNull String code, String type, String number, String name, String serial, String characteristic, String location) {
        this.code = code;
        this.type = type;
        this.number = number;
        this.name = name;
        this.serial = serial;
        this.characteristic = characteristic;
        this.location = location;
    }

    /**
     * Builds one "label: value" line per field, taking the labels from string resources. The code
     * line is always written, while null fields are skipped. For example, an item with only code
     * and name set gives two lines.
     */
    public String toString(Context context){
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.barcode));
        sb.append(": ");
        sb.append(code);
        sb.append("\n");
        if(type != null){
            sb.append(context.getString(R.string.type));
            sb.append(": ");
            sb.append(type);
            sb.append("\n");
        }
        if(number != null){
            sb.append(context.getString(R.string.number));
            sb.append(": ");
            sb.append(number);
            sb.append("\n");
        }
        if(name != null){
            sb.append(context.getString(R.string.name));
            sb.append(": ");
            sb.append(name);
            sb.append("\n");
        }
        if(serial != null){
            sb.append(context.getString(R.string.serial));
            sb.append(": ");
            sb.append(serial);
            sb.append("\n");
        }
        if(characteristic != null){
            sb.append(context.getString(R.string.characteristic));
            sb.append(": ");
            sb.append(characteristic);
            sb.append("\n");
        }
        if(location != null){
            sb.append(context.getString(R.string.location));
            sb.append(": ");
            sb.append(location);
            sb.append("\n");
        }

        return sb.toString();
    }

    @Dao
    public interface ItemDao {
        /**
         * Returns the rows in no stated order; use getAllSorted for a defined order.
         */
        @Query("SELECT * FROM Item")
        List<Item> getAll();

        /**
         * Sorts by the column that key names; a bound value can't name a column, so each is
         * chosen by name. Only one of the two terms is set, the other is null for every row.
         */
        @Query("SELECT * FROM Item ORDER BY "
                + "CASE WHEN :ascending THEN CASE :key WHEN 'code' THEN code WHEN 'type' THEN type WHEN 'number' THEN number "
                + "WHEN 'name' THEN name WHEN 'serial' THEN serial WHEN 'characteristic' THEN characteristic "
                + "WHEN 'location' THEN location END END COLLATE UNICODE ASC, "
                + "CASE WHEN NOT :ascending THEN CASE :key WHEN 'code' THEN code WHEN 'type' THEN type WHEN 'number' THEN number "
                + "WHEN 'name' THEN name WHEN 'serial' THEN serial WHEN 'characteristic' THEN characteristic "
                + "WHEN 'location' THEN location END END COLLATE UNICODE DESC")
        List<Item> getAllSorted(String key, boolean ascending);

        @Query("SELECT COUNT(*) FROM Item")
        int size();

        /**
         * Returns null when no row has this code.
         */
        @Query("SELECT * FROM Item WHERE code = :code LIMIT 1")
        Item getByCode(String code);

        /**
         * With IGNORE, an item whose code already exists is skipped without an error, and the
         * stored row stays unchanged.
         */
        @Insert(onConflict = IGNORE)
        void insert(Item... items);

        /**
         * Update and delete match rows by the code key, and items with no matching row are left
         * out.
         */
        @Update
        void update(Item... items);

        @Delete
        void delete(Item... items);

    }

    /**
     * Version 1 of a schema holding only the Item table.
     */
    @Database(entities = {Item.class}, version = 1)
    public static abstract class AppDatabase extends RoomDatabase {
        public abstract ItemDao itemDao();
    }

}
