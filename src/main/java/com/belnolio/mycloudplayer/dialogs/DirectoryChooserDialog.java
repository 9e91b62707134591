/*
 * Lets the user browse folders from a starting directory and pick one, reporting the choice
 * through ChosenDirectoryListener. chooseDirectory resolves the start path, lists its subfolders
 * into m_subdirs and builds an AlertDialog whose list adapter wraps that same list object. Tapping
 * an entry, pressing back or creating a folder changes m_dir and calls updateDirectory, which
 * refills m_subdirs in place and refreshes the title and list. m_titleView, m_listAdapter and
 * m_subdirs are set up by chooseDirectory, so updateDirectory only works after it has run; OK
 * passes m_dir to the listener.
 */
package com.belnolio.mycloudplayer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolio.mycloudplayer.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryChooserDialog {
    
    /**
     * Canonical path of external storage; the start folder when the requested one is not a usable
     * directory.
     */
    private String m_sdcardDirectory = "";
    private Context m_context;
    private TextView m_titleView;

    /**
     * Path of the folder currently shown; each navigation step appends a name to it or replaces it
     * with its parent.
     */
    private String m_dir = "";
    /**
     * Shared with m_listAdapter, which is why updateDirectory edits this list rather than
     * replacing it.
     */
    private List<String> m_subdirs = null;
    private ChosenDirectoryListener m_chosenDirectoryListener = null;
    private ArrayAdapter<String> m_listAdapter = null;
    private Button m_button;

    //////////////////////////////////////////////////////
    // Callback interface for selected directory
    //////////////////////////////////////////////////////
    public interface ChosenDirectoryListener {
        public void onChosenDir(String chosenDir);
    }

    public DirectoryChooserDialog(Context context, 
                                  ChosenDirectoryListener chosenDirectoryListener) {

        m_context = context;
        m_sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        m_chosenDirectoryListener = chosenDirectoryListener;

        try {
            // Resolves symlinks and ".." segments so later parent lookups see a real path; if that
            // fails the absolute path is kept.
            m_sdcardDirectory = new File(m_sdcardDirectory).getCanonicalPath();
        } catch (IOException ioe) {
        }
    }

    //////////////////////////////////////////////////////
    // createDirectoryChooserDialog(String title, 
    //                              List<String> listItems,      
    //                              DialogInterface.OnClickListener onClickListener)
    // Create directory chooser dialog for selecting directory
    //////////////////////////////////////////////////////
    private AlertDialog.Builder createDirectoryChooserDialog(String title, 
                                                  List<String> listItems, 
                                                  DialogInterface.OnClickListener onClickListener) {
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_context);
        // Custom title: a vertical layout holding the path text.
        LinearLayout titleLayout = new LinearLayout(m_context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);

        m_titleView = new TextView(m_context);
        m_titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        m_titleView.setTextAppearance(m_context, android.R.style.TextAppearance_Medium);
        m_titleView.setTextColor(m_context.getResources().getColor(android.R.color.white));
        m_titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        m_titleView.setPadding(5,5,5,5);
        m_titleView.setText(title);

        m_button = new Button(m_context);
        m_button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        m_button.setText(R.string.new_folder);
        m_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(m_context);
                new AlertDialog.Builder(m_context)
                        .setTitle("New folder name")
                        .setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The name is appended to the current path; createSubDir makes one
                                // level only, so a name containing a slash succeeds only if its
                                // parent folder exists.
                                String m_newDirName = input.getText().toString();
                                // Create new directory
                                if ( createSubDir( m_dir + "/" + m_newDirName)) {
                                    // Navigate into the new directory
                                    m_dir += "/" + m_newDirName;
                                    updateDirectory();
                                } else {
                                    Toast.makeText(m_context, "Failed to create '" + 
                                            m_newDirName + "' folder", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("Cancel", null).show();



            }
        });
        titleLayout.addView(m_titleView);


        dialogBuilder.setCustomTitle(titleLayout);

        m_listAdapter = createListAdapter(listItems);

        // -1 leaves no entry checked; tapping an entry calls the listener without closing the
        // dialog, so the list works as a navigator.
        dialogBuilder.setSingleChoiceItems(m_listAdapter, -1, onClickListener);
        // With cancelable off, back never closes the dialog; only the buttons do, and the key
        // listener uses back for going up.
        dialogBuilder.setCancelable(false);

        return dialogBuilder;
    }
    
    private ArrayAdapter<String> createListAdapter(List<String> items)
    {
    	return new ArrayAdapter<String>(m_context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
    		
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {

	            View v = super.getView(position, convertView, parent);
	            if (v instanceof TextView) {
	                TextView tv = (TextView) v;
                    // Rows grow to fit their text and long names are not ellipsized, so long
                    // folder names show in full.
                    tv.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	                tv.setEllipsize(null);
	            }
	            return v;
	        }
    	};
    }

    private boolean createSubDir(String newDir) {
        File newDirFile = new File(newDir);
        // An existing path returns false, so naming an existing folder shows the failure toast
        // instead of navigating.
        if ( !newDirFile.exists() ) {
            return newDirFile.mkdir();
        }
        return false;
    }
    
    private List<String> getDirectories(String dir) {
        List<String> dirs = new ArrayList<String>();
        try {
			File dirFile = new File(dir);

			// if directory has a parent, offer navigating up
			if ((dirFile.getParentFile() != null)){
				// Every path with a parent gets a ".." entry, sorted along with the folder names.
				dirs.add("..");
			}

			// listFiles returns null for an unreadable folder; the exception is caught, leaving
			// only ".." if it was added.
			for (File file : dirFile.listFiles()) {
	            if (file.isDirectory()) {
	                dirs.add(file.getName());
	            }
	        }
    
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
    	// String.compareTo orders by character code, so uppercase names come before lowercase,
    	// e.g. "Music" before "alarms".
    	Collections.sort(dirs, new Comparator<String>() {
            
    		public int compare(String o1, String o2) {
            return o1.compareTo(o2);
            }
        });
        
        return dirs;
	}
    
    private void updateDirectory() {
    	// Clears and refills the list the adapter holds, then notifies it, so the open dialog
    	// shows the new folder without being rebuilt.
    	m_subdirs.clear();
    	m_subdirs.addAll(getDirectories(m_dir));
        m_titleView.setText(m_dir);
        
    	m_listAdapter.notifyDataSetChanged();
    }


    ////////////////////////////////////////////////////////////////////
    // chooseDirectory()
    // Load directory chooser dialog for initial default sdcard directory.
    ////////////////////////////////////////////////////////////////////
    public void chooseDirectory() {
        chooseDirectory(m_sdcardDirectory);
    }

    ////////////////////////////////////////////////////////////////////
    // chooseDirectory(String dir)
    // Load directory chooser dialog for initial input 'dir' directory.
    // If dir does not exist, the default sdcard directory will be used.
    ////////////////////////////////////////////////////////////////////
    public void chooseDirectory(String dir) {
        File dirFile = new File(dir);
        // A missing path or a plain file falls back to the storage root.
        if (! dirFile.exists() || ! dirFile.isDirectory()) {
            dir = m_sdcardDirectory;
        }

        try {
            dir = new File(dir).getCanonicalPath();
        } catch (IOException ioe) {
            // If the path cannot be resolved, no dialog is shown and the listener is never called.
            return;
        }

        m_dir = dir;
        m_subdirs = getDirectories(dir);

        class DirectoryOnClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int item) {

                // Reads the entry from the dialog's adapter, which holds the names from the latest
                // updateDirectory.
                String sel = "" + ((AlertDialog)dialog).getListView().getAdapter().getItem(item);
                if (sel.equals("..")) {

                    File parentDirectory = new File(m_dir).getParentFile();
                    // The root has no parent, so ".." there leaves m_dir unchanged.
                    if ( parentDirectory != null ) {
                        m_dir = parentDirectory.toString();
                    }

                } else {

                    // Descends by appending the name, e.g. "/storage" with "Music" becomes
                    // "/storage/Music".
                    m_dir += "/" + sel;
                }

                updateDirectory();
            }
        }

        AlertDialog.Builder dialogBuilder =
            createDirectoryChooserDialog(dir, 
                                         m_subdirs, 
                                         new DirectoryOnClickListener());
        
        dialogBuilder.setPositiveButton(
        	"OK", 
        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                // Current directory chosen
		                if (m_chosenDirectoryListener != null) {
		                    // Reports the folder currently shown, not a list entry; the dialog
		                    // then closes.
		                    m_chosenDirectoryListener.onChosenDir(m_dir);
		                }
		            }
            }
        );

        // Given an empty listener so the button exists; onShow replaces its click handling, which
        // keeps the dialog open while a name is asked for.
        dialogBuilder.setNeutralButton(
                "New Folder",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );


        dialogBuilder.setNegativeButton("Cancel", null);

        final AlertDialog dirsDialog = dialogBuilder.create();
        
        // back key navigates to the parent directory
        dirsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				
                // Only the key-down half of a back press is handled, so one press moves up one
                // level.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try{
                        File parentDirectory = new File(m_dir).getParentFile();
                        // At a top-level folder the parent is "/", so the event is left unconsumed
                        // and nothing moves; at "/" itself getParentFile is null and the exception
                        // is swallowed with the event consumed.
                        if (parentDirectory.toString().equals("/")) {
                            return false;
                        }
                        m_dir = parentDirectory.toString();

                        updateDirectory();
                    } catch (Exception e) {
                    }

                    return true;

                }
                return false;
            }
        });
        // Dialog buttons exist only once the dialog is shown, so the neutral button's handler is
        // replaced here.
        dirsDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = dirsDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final EditText input = new EditText(m_context);
                        new AlertDialog.Builder(m_context)
                                .setTitle("New folder name")
                                .setView(input)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The name is appended to the current path; createSubDir
                                        // makes one level only, so it fails when the folder
                                        // already exists.
                                        String m_newDirName = input.getText().toString();
                                        // Create new directory
                                        if (createSubDir(m_dir + "/" + m_newDirName)) {
                                            // Navigate into the new directory
                                            m_dir += "/" + m_newDirName;
                                            // On success the dialog moves into the new folder and
                                            // lists it.
                                            updateDirectory();
                                        } else {
                                            Toast.makeText(m_context, "Failed to create '" +
                                                    m_newDirName + "' folder", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).setNegativeButton("Cancel", null).show();

                    }
                });
            }
        });

        dirsDialog.show();
    }

}
