/*
 * Keeps a visibility configuration: an id, a kcode, an active flag, a comment, five Integer
 * settings, and two lists of VisibilityRow entries that rows move between. Rows are matched by the
 * pair of getId_row and getTable, not by object identity. addOrDeleteRow sends a global value to
 * addRow or deleteRow. addRow puts a row into visibilityRows and drops its match from uncheckeds,
 * while deleteRow does the reverse, so a row moved only through these methods sits in at most one
 * list. clone copies both lists entry by entry.
 */
package com.welviren.kcode.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VisibilityClass implements Serializable, Cloneable {

    private int id = -1;
    private String kcode;
    private boolean active = true;
    private String comment = "";
    private Integer title = 1;
    private Integer note = 1;
    private Integer role = 1;
    private Integer bday = 1;
    private Integer image = 1;
    /**
     * Rows currently set; adding through addRow keeps at most one entry per (id_row, table) pair.
     */
    private List<VisibilityRow> visibilityRows = new ArrayList<>();
    /**
     * Holds rows that deleteRow took out of visibilityRows; addRemoveRow keeps at most one entry
     * per (id_row, table) pair, and addRow takes the entry back out.
     */
    private List<VisibilityRow> uncheckeds = new ArrayList<>();

    /**
     * Linear scan that returns the position of the first row with the same id_row and an equal
     * table, or -1; equals is called on the stored row's table, so stored tables must be non-null.
     */
    public int getIndexRow(VisibilityRow visibilityRow) {
        for (int i = 0; i < visibilityRows.size(); i++) {
            VisibilityRow r = visibilityRows.get(i);
            if (r.getId_row() == visibilityRow.getId_row() && r.getTable().equals(visibilityRow.getTable())) {
                return i;
            }
        }
        return -1;
    }

    public void addOrDeleteRow(int visibilityGlobal, VisibilityRow visibilityRow) {
        // Values 1 and 2 add the row or update its value; any other value, such as 0, removes it.
        if (visibilityGlobal == 1 || visibilityGlobal == 2) {
            addRow(visibilityGlobal, visibilityRow);
        } else {
            deleteRow(visibilityRow);
        }
    }

    public void addRow(int visibilityGlobal, VisibilityRow visibilityRow) {
        int index = getIndexRow(visibilityRow);
        // A new pair appends the passed object itself and clears any matching unchecked entry; a
        // known pair keeps the stored object and only changes its value, so a stored row at 1
        // becomes 2 when called with 2.
        if (index == -1) {
            getVisibilityRows().add(visibilityRow);
            deleteRemoveRow(visibilityRow);
        } else {
            VisibilityRow r = getVisibilityRows().get(index);
            r.setValue(visibilityGlobal);
        }
    }

    public void deleteRow(VisibilityRow visibilityRow) {
        int index = getIndexRow(visibilityRow);
        // An absent row does nothing, so a second delete of the same pair leaves both lists as
        // they were after the first.
        if (index != -1) {
            getVisibilityRows().remove(index);
            addRemoveRow(visibilityRow);
        }
    }

    public void addRemoveRow(VisibilityRow visibilityRow) {
        int index = getIndexUncheckeds(visibilityRow);
        // Skips duplicates, so repeated deletes of one pair leave a single unchecked entry.
        if (index == -1) {
            uncheckeds.add(visibilityRow);
        }
    }

    public void deleteRemoveRow(VisibilityRow visibilityRow) {
        int index = getIndexUncheckeds(visibilityRow);
        // Removal is only attempted when getIndexUncheckeds finds a matching pair.
        if (index != -1) {
            uncheckeds.remove(visibilityRow);
        }
    }

    /**
     * Same matching rule as getIndexRow, applied to uncheckeds.
     */
    public int getIndexUncheckeds(VisibilityRow visibilityRow) {
        for (int i = 0; i < uncheckeds.size(); i++) {
            VisibilityRow r = uncheckeds.get(i);
            if (r.getId_row() == visibilityRow.getId_row() && r.getTable().equals(visibilityRow.getTable())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the live list, so changes made by callers change this object.
     */
    public List<VisibilityRow> getUncheckeds() {
        return uncheckeds;
    }

    public void setUncheckeds(List<VisibilityRow> uncheckeds) {
        this.uncheckeds = uncheckeds;
    }

    public List<VisibilityRow> getVisibilityRows() {
        return visibilityRows;
    }

    public void setVisibilityRows(List<VisibilityRow> visibilityRows) {
        this.visibilityRows = visibilityRows;
    }

    public String getKcode() {
        return kcode;
    }

    public void setKcode(String kcode) {
        this.kcode = kcode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Integer getTitle() {
        return title;
    }

    public void setTitle(Integer title) {
        this.title = title;
    }

    public Integer getNote() {
        return note;
    }

    public void setNote(Integer note) {
        this.note = note;
    }

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    public Integer getBday() {
        return bday;
    }

    public void setBday(Integer bday) {
        this.bday = bday;
    }

    public Integer getImage() {
        return image;
    }

    public void setImage(Integer image) {
        this.image = image;
    }

    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException ex) {
            System.out.println(" no se puede duplicar");
        }

        VisibilityClass c = (VisibilityClass) obj;

        // Rows are cloned one by one into fresh lists; without this step super.clone would leave
        // the copy and the original sharing the same two list objects.
        List<VisibilityRow> listUncheckeds = new ArrayList<>();
        for (VisibilityRow r : c.uncheckeds) {
            listUncheckeds.add((VisibilityRow) r.clone());
        }
        c.uncheckeds = listUncheckeds;

        List<VisibilityRow> listVisibilityRows = new ArrayList<>();
        for (VisibilityRow r : c.visibilityRows) {
            listVisibilityRows.add((VisibilityRow) r.clone());
        }
        c.visibilityRows = listVisibilityRows;

        return c;
    }
}
