package so.kernel.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A folder is a binder which contains shortcuts to other binders.
 */
public abstract class Folder extends Binder{
    /**
     * This method is in charge of initialize the Folder, adding the items which has to be linked.
     */
    public abstract void initializeData();
    
@SuppressWarnings("deprecation")
public Folder(Object name){
    super(name);
    // Both DataSets must be added before initializeData runs, because it fills the "shortcuts" set
    // through getNormal.
    DataSet shortcuts=new DataSet("shortcuts");
    super.addData(new DataSet("keys"));
    super.addData(shortcuts);
    // Subclass fields are not yet set when this call runs, since it is made from the superclass
    // constructor.
    initializeData();
}
    
    /**
     * It adds only instances of BinderShortcut.
     * @param value the <code>InsertableData</code> instance to add
     */
    @Override
    public void addDataNormal(Data value){
        // Anything other than a BinderShortcut is dropped with a warning and no exception.
        if(value instanceof BinderShortcut){
            getNormal().addData(value);
        }else{
            Logger.getLogger(Folder.class.getName()).log(Level.WARNING, "Customization Error: Only BinderShortcut can be added in so.kernel.core.Folder.");
        }
    }

    /**
     * It adds only instances of BinderShortcut.
     * @param value the BinderShortcut instance to add
     */
    public void addDataShortcut(Data value){
        addDataNormal(value);
    }

    @Override
    public DataSet getNormal() {
        // The normal data of a Folder is the "shortcuts" set added in the constructor.
        return (DataSet) getData("shortcuts");
    }
}
