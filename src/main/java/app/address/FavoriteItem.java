/*
 * Immutable holder of one favourite row, set once by the constructor. Callers read only the two
 * ids, through the getters.
 */
package app.address;

/**
 * One FAV_LIST row: the row id, the favourite masjid's id and the row's created and modified
 * dates as stored.
 */
public class FavoriteItem {

    private int id;
    /**
     * This is the favourite masjid's id, which is distinct from id, the number of the FAV_LIST row
     * itself.
     */
    private int masjidId;
    private String createdDate;
    private String modifiedDate;

    public FavoriteItem(int id, int masjidId, String createdDate, String modifiedDate) {
        this.id = id;
        this.masjidId = masjidId;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
    }

    public int getId() {
        return id;
    }

    public int getMasjidId() {
        return masjidId;
    }
}
