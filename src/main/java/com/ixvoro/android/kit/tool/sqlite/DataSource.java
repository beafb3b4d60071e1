package com.ixvoro.android.kit.tool.sqlite;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The table name comes from the class name, because the annotation sets none.
 */
@Entity
public class DataSource {
    /**
     * A nullable text column with no constraint of its own.
     */
    public String column_type;
    /**
     * A primitive, so it is stored as 0 when it is never set.
     */
    public long column_time;
    /**
     * When column_id is 0, insert lets SQLite assign the next id. A nonzero id is kept as given,
     * and with the DAO's REPLACE strategy it overwrites any row that already has that id.
     */
    @PrimaryKey(autoGenerate = true)
    public long column_id;
    /**
     * Primitive long fields map to NOT NULL columns, so unset numbers are stored as 0 and null
     * cannot be told apart from 0.
     */
    public long column_integer_01;
    public long column_integer_02;
    public long column_integer_03;
    public long column_integer_04;
    public long column_integer_05;
    public long column_integer_06;
    public long column_integer_07;
    public long column_integer_08;
    public long column_integer_09;
    public long column_integer_10;
    public long column_integer_11;
    public long column_integer_12;
    public long column_integer_13;
    public long column_integer_14;
    public long column_integer_15;
    public long column_integer_16;
    public long column_integer_17;
    public long column_integer_18;
    public long column_integer_19;
    public long column_integer_20;
    public long column_integer_21;
    public long column_integer_22;
    public long column_integer_23;
    public long column_integer_24;
    public long column_integer_25;
    public long column_integer_26;
    public long column_integer_27;
    public long column_integer_28;
    public long column_integer_29;
    public long column_integer_30;
    public long column_integer_31;
    public long column_integer_32;
    public long column_integer_33;
    public long column_integer_34;

    /**
     * String fields map to nullable columns, so unset text is stored as SQL NULL. Adding or
     * removing any column changes the schema guarded by DataSourceLite's version.
     */
    public String column_text_01;
    public String column_text_02;
    public String column_text_03;
    public String column_text_04;
    public String column_text_05;
    public String column_text_06;
    public String column_text_07;
    public String column_text_08;
    public String column_text_09;
    public String column_text_10;
    public String column_text_11;
    public String column_text_12;
    public String column_text_13;
    public String column_text_14;
    public String column_text_15;
    public String column_text_16;
    public String column_text_17;
    public String column_text_18;
    public String column_text_19;
    public String column_text_20;
    public String column_text_21;
    public String column_text_22;
    public String column_text_23;
    public String column_text_24;
    public String column_text_25;
    public String column_text_26;
    public String column_text_27;
    public String column_text_28;
    public String column_text_29;
    public String column_text_30;
    public String column_text_31;
    public String column_text_32;
    public String column_text_33;
    public String column_text_34;
    public String column_text_35;
    public String column_text_36;
    public String column_text_37;
    public String column_text_38;
    public String column_text_39;
    public String column_text_40;
    public String column_text_41;
    public String column_text_42;
    public String column_text_43;
    public String column_text_44;
    public String column_text_45;
    public String column_text_46;
    public String column_text_47;
    public String column_text_48;
    public String column_text_49;
    public String column_text_50;
    public String column_text_51;
    public String column_text_52;
    public String column_text_53;
    public String column_text_54;
    public String column_text_55;
    public String column_text_56;
    public String column_text_57;
    public String column_text_58;
    public String column_text_59;
    public String column_text_60;
    public String column_text_61;
    public String column_text_62;
    public String column_text_63;
}
