/*
 * Presents a select element's options to Swing as list and combo-box data. Labels are read from
 * the element on each call, not copied, and a chosen item goes back to the element as an index.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

class OptionListModel extends javax.swing.AbstractListModel implements javax.swing.ComboBoxModel
{
    DSelectElement select;
    boolean readOnly=true;

    OptionListModel(DSelectElement select) {
        this.select=select;
    }


    // comboModel interface
    public Object getSelectedItem() {
        DOptionElement selection=select.getSelectedDOption();
        if( selection!=null ) {
            return selection.getLabelOrText();
        }

        return null;
    }

    /**
     * Ignored while readOnly is set, which it is from the start, or for null. Otherwise the item's
     * string is matched against each option's label or text in document order, and the first match
     * is selected as a user action, so duplicate labels resolve to the first one.
     */
    public void setSelectedItem(Object selection)
    {
        if( readOnly || selection==null ) return;

        String item=selection.toString();
        int i=0;
        DOptionElement option=select.firstDOption();
        while( option!=null ) {
            if( item.equals(option.getLabelOrText()) ) {
                select.setSelectedIndexByUser(i);
                break;
            }
            option=select.nextDOption(option);
            i++;
        }
    }

    // list model interface
    public int getSize() {
        return select.getLength();
    }

    public Object getElementAt(int i) {
        String label=null;
        DOptionElement option=select.getDOption(i);
        if( option!=null ) {
            label=option.getLabelOrText();
        }
        return label;
    }
}
