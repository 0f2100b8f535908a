/*
 * Lets the user browse the device's folders in a list dialog and pick either a file whose
 * lower-cased name ends with the given suffix or, when enabled, the folder being shown.
 * loadFileList sets the shared currentPath and fileList, and showDialog then renders them. Tapping
 * a folder reloads both and builds a fresh dialog, so each dialog shows one folder. Choices go out
 * through two listener lists, called in the order the listeners were added.
 */
package in.co.pelnelia.bulksms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File chooser dialog: lists "..", the folders and the files ending with the extension in the
 * current folder. Tapping a folder opens it, tapping a file tells the file listeners; with the
 * directory option on, a button chooses the current folder.
 */
public class FileDialog {
	/**
	 * Listed first whenever the folder has a parent; tapping it moves up one level instead of
	 * opening a child of that name.
	 */
	private static final String PARENT_DIR = "..";
	private final Activity activity;
	private final String fileEndsWith;
	private File currentPath;
	private String[] fileList;
	private final List<FileSelectedListener> fileListeners = new ArrayList<FileSelectedListener>();
	private final List<DirectorySelectedListener> dirListeners = new ArrayList<DirectorySelectedListener>();
	/**
	 * Read only when showDialog builds the dialog, so it must be set before showDialog is called.
	 */
	private boolean selectDirectoryOption;

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	public interface DirectorySelectedListener {
		void directorySelected(File directory);
	}

	public FileDialog(Activity activity, File path, String fileEndsWith) {
		this.activity = activity;
		this.fileEndsWith = fileEndsWith;
		// A path that does not exist falls back to the external storage root.
		loadFileList(path.exists() ? path : Environment.getExternalStorageDirectory());
	}

	public void addFileListener(FileSelectedListener listener) { fileListeners.add(listener); }

	public void addDirectoryListener(DirectorySelectedListener listener) { dirListeners.add(listener); }

	public void setSelectDirectoryOption(boolean selectDirectoryOption) {
		this.selectDirectoryOption = selectDirectoryOption;
	}

	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(currentPath.getPath());
		if (selectDirectoryOption) {
			builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					for (DirectorySelectedListener listener : dirListeners) listener.directorySelected(currentPath);
				}
			});
		}
		builder.setItems(fileList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File chosenFile = fileList[which].equals(PARENT_DIR) ? currentPath.getParentFile()
						: new File(currentPath, fileList[which]);
				if (chosenFile.isDirectory()) {
					loadFileList(chosenFile);
					dialog.dismiss();
					// A built dialog keeps the title and items it was given, so a new one is
					// needed to show the new folder.
					showDialog();
				} else {
					for (FileSelectedListener listener : fileListeners) listener.fileSelected(chosenFile);
				}
			}
		});
		builder.show();
	}

	private void loadFileList(File path) {
		currentPath = path;
		List<String> names = new ArrayList<String>();
		// Left out at the filesystem root, where getParentFile returns null.
		if (path.getParentFile() != null) names.add(PARENT_DIR);
		// list returns null when the path is not a readable directory; the dialog then offers at
		// most '..'.
		String[] children = path.list();
		if (children != null) {
			// Plain string order, so upper-case names come first: 'B' sorts before 'a.csv'.
			Arrays.sort(children);
			for (String name : children) {
				File child = new File(path, name);
				// Unreadable entries are hidden and folders always stay. The name is lower-cased
				// before the suffix test, so with '.csv' the name 'LIST.CSV' is kept and
				// 'notes.txt' is dropped.
				if (child.canRead() && (child.isDirectory() || name.toLowerCase().endsWith(fileEndsWith))) names.add(name);
			}
		}
		fileList = names.toArray(new String[names.size()]);
	}
}
