/*
 * Holds one list entry that carries either a Picture or a Medicine together with a numeric data
 * type and a local path flag. Fields start as null, -1 and false until a setter runs.
 */
package com.fenrilio.medicalnote.entry;

public class MedicineAndPic {

    private String localPath;
    private Picture picture = null;
    private Medicine medicine = null;
    /**
     * Starts at -1, which matches none of the type constants below, so an entry whose type was
     * never set can be told apart.
     */
    private int dataType = -1;
    private boolean isLocal = false;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public Medicine getMedicine() {
        return medicine;
    }

    public void setMedicine(Medicine medicine) {
        this.medicine = medicine;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    /**
     * Values meant for dataType. The constant Medicine shares its name with the Medicine type, but
     * Java still resolves the type in declarations.
     */
    public static final int Diagnose = 0;
    public static final int Examination = 1;
    public static final int Medicine = 2;
    public static final int MedicinePic = 3;
    public static final int Other = 4;
}
