/*
 * A folder of document-library shortcuts. Its desktop persistence stores only the parent shortcut,
 * and setDocLibraryTree rebuilds the normal set from the shortcuts that register successfully.
 */
package so.kernel.core;

import java.io.IOException;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

public class TemplatesFolder extends Folder {
	private static final long serialVersionUID = -1017951912313733895L;
	
	public static final String NAME = "Folder";
	
	public TemplatesFolder(){
		super(NAME);
	}

	protected TemplatesFolder(String name){
	    super(name);
	}

	public void initializeData(){
		// Adds the key field userId with content 0.
		addDataKey(new DataField("userId",0));
	}
	
	protected void saveDesktopWithInvokeSuper(DesktopOutputStream sos) throws IOException {
		super.saveDesktop(sos);
	}
	
	public void loadDesktopWithInvokeSuper(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		super.loadDesktop(sis);
	}
	

	
	  /**
	   * Writes only the parent shortcut and skips the superclass state; the WithInvokeSuper
	   * methods reach the full superclass save and load.
	   */
	  public void saveDesktop(DesktopOutputStream sos) throws IOException {
		  sos.writeObject(getParentShortcut());
	  }
	  
	  public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		  setParentShortcut((BinderShortcut)sis.readObject());
	  }

	  public synchronized void setDocLibraryTree(BinderShortcut[] shortcuts){
		  DataSet normal = getNormal();
		  // The set is cleared first, and shortcuts rejected by regBinderShortcut are left out.
		  normal.clear();
		  for(int i = 0; i < shortcuts.length; i++){
			  if(ClientBinderInfo.regBinderShortcut(shortcuts[i])){
				  normal.addData(shortcuts[i]);	
			  }
		  }
	  }
}
