/*
 * Shows a dialog that lists files under a mission or points-of-interest folder, lets the user walk
 * into subfolders and back up, and loads or deletes the picked file. onStart runs initContent,
 * which sets the root folder from the activity's flight mode, moves "gs_" files into it in GS
 * mode, wires the list and both buttons, and lists the root. listDirectory rebuilds the shared
 * fileNames list and currentPath. The click handlers read selectedIndex and currentPath from that
 * state, so a selection only means something for the listing it was made in. dismiss notifies an
 * optional listener before closing.
 */
package com.alnetra.visionplus2;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LoadDialogFragment extends DialogFragment implements View.OnClickListener,View.OnTouchListener
{
    private LinearLayout contentLayout;
    private Button loadButton, deleteButton;
    private ListView fileList;
    private ImageView closeButton;
    private RelativeLayout titleBar;

    /**
     * Index into the sorted fileNames shown by the list; listDirectory resets it, so every new
     * listing starts with nothing selected.
     */
    private int selectedIndex = -1; // -1 means nothing selected

    private ArrayList<String> fileNames;
    /**
     * rootPath is the top folder the user may browse. currentPath follows navigation and is joined
     * with "/" and a list entry to build every file path.
     */
    private String rootPath, currentPath = "";

    private ArrayAdapter adapter;

    /**
     * Callback a host can set to learn the dialog is closing; dismiss calls it before the fragment
     * is removed.
     */
    public interface OnDismissListener {
        public void onDismiss(DialogFragment dialog);
    }

    private OnDismissListener dismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View rootView = inflater.inflate(R.layout.gs_load, container, false);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        contentLayout = (LinearLayout) rootView.findViewById(R.id.dlg_gs_load_ly);
        loadButton = (Button) rootView.findViewById(R.id.gsload_load_btn);
        deleteButton = (Button) rootView.findViewById(R.id.gsload_delete_btn);
        fileList = (ListView) rootView.findViewById(R.id.gsload_lv);
        closeButton = (ImageView) rootView.findViewById(R.id.dlg_gsload_titlebar_close_img);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.dlg_gsload_titlebar_ly);

        // Button and title bar colours follow the flight mode: GS mode gets the purple set, every
        // other mode the blue set.
        if (VisionPlusActivity.missionType == VisionPlusActivity.FlightMode.GS) {
            loadButton.setBackgroundResource(R.drawable.btn_purple_left);
            deleteButton.setBackgroundResource(R.drawable.btn_purple);
            titleBar.setBackgroundResource(R.drawable.gen_top_corner_purple);
        } else {
            loadButton.setBackgroundResource(R.drawable.btn_blue_left);
            deleteButton.setBackgroundResource(R.drawable.btn_blue_right);
            titleBar.setBackgroundResource(R.drawable.gen_top_corner_blue);
        }

    }

    /**
     * initContent runs on every start, so coming back to the dialog rebuilds the adapter and
     * returns to the root folder.
     */
    @Override
	public void onStart() {
		super.onStart();
        initContent();
		bindClickListeners();
	}

	@Override
	public boolean onTouch(View view, MotionEvent me) {
		return false;
	}

    /**
     * Only the close icon acts here; clicks on the content layout also reach this method but match
     * no case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.dlg_gsload_titlebar_close_img:
                dismiss();
                break;
        }
    }

    private void bindClickListeners()
    {
        contentLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Builds the root path, the adapter over fileNames and the list and button listeners, then
     * fills the list. fileList and the buttons must already be bound by onCreateView.
     */
    public void initContent() {
        fileNames = new ArrayList<String>();

        String extStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Outside GS mode the root is a fixed folder under external storage; GS mode replaces it
        // with the activity's mission directory.
        rootPath = extStorageDir + "/LitchiApp/pois";

        if (VisionPlusActivity.missionType == VisionPlusActivity.FlightMode.GS) {
            rootPath = VisionPlusActivity.getMissionDirectory(false);
        }

        currentPath = rootPath;

        File rootDir = new File(currentPath);
        // mkdirs creates the root if needed; the move below only runs if the folder exists
        // afterwards.
        rootDir.mkdirs();

        if (rootDir.exists()) {
            if (VisionPlusActivity.missionType == VisionPlusActivity.FlightMode.GS) {
                File gsSourceDir = new File(extStorageDir + "/VisionPlusApp/missions");
                // listFiles gives null for a folder that cannot be read
                File[] gsSourceFiles = gsSourceDir.listFiles();
                if (gsSourceFiles != null) {
                    // move any "gs_" files from the missions dir into the root dir
                    for (File f : gsSourceFiles) {
                        String fileName = f.getName();
                        // The length test keeps substring from throwing on short names. A file
                        // that fails to copy keeps its source, since delete only runs after
                        // copyFile returns.
                        if (fileName.length() >= 3 && fileName.substring(0, 3).equals("gs_")) {
                            File target = new File(rootDir.getAbsolutePath() + "/" + fileName);
                            try {
                                Tools.copyFile(f, target);
                                f.delete();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }


        adapter = new ArrayAdapter(getActivity(), R.layout.loadfiles_lv, fileNames);
        fileList.setAdapter(adapter);

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Tapping a folder, including "..", opens it at once, and listDirectory then
                // clears selectedIndex. So Load and Delete only act on a plain file tapped in the
                // current listing.
                selectedIndex = position;

                if (selectedIndex != -1) {
                    String name = (String) fileList.getItemAtPosition(selectedIndex);

                    File newDir = new File(currentPath + "/" + name);
                    if (newDir.exists() && newDir.isDirectory()) {
                        listDirectory(currentPath + "/" + name);
                    }
                }
            }

        });

        listDirectory(currentPath);

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry must still exist and not be a folder. GS mode imports it as a mission,
                // other modes as a POI file, both by absolute path.
                if (selectedIndex != -1) {
                    String name = (String) fileList.getItemAtPosition(selectedIndex);

                    File f = new File(currentPath + "/" + name);

                    if (f.exists() && !f.isDirectory()) {
                        if (VisionPlusActivity.missionType == VisionPlusActivity.FlightMode.GS) {
                            ((VisionPlusActivity) getActivity()).importMissionFile(f.getAbsolutePath());
                        } else {
                            ((VisionPlusActivity) getActivity()).importPoiFile(f.getAbsolutePath());
                        }
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (selectedIndex != -1) {
                    String name = (String) fileList.getItemAtPosition(selectedIndex);

                    File file = new File(currentPath + "/" + name);
                    // delete returns false for a file that is gone or cannot be removed, and the
                    // list is then left unchanged.
                    if (file.delete()) {
                        // remove(String) drops the first entry equal to name, which is the deleted
                        // row because a folder listing holds no duplicate names.
                        fileNames.remove(name);
                        Log.d("LoadDialogFrag", "deleted: " + name);
                        adapter.notifyDataSetChanged();
                        selectedIndex = -1;
                        fileList.clearChoices();

                        // Only deletions made in GS mode at the root folder go to
                        // flagMissionForCloudDelete; files in subfolders do not.
                        if (VisionPlusActivity.missionType == VisionPlusActivity.FlightMode.GS) {
                            if (currentPath.equals(rootPath)) {
                                VisionPlusActivity.flagMissionForCloudDelete(name);
                            }
                        }
                    } else {
                        Log.d("LoadDialogFrag", "failed to delete " + name);
                    }
                }
            }
        });
    }

    /**
     * Sets currentPath and refills fileNames with the entries of path, putting ".." first unless
     * at the root and skipping any "__users" entry. It then sorts the list and refreshes it.
     */
    private void listDirectory(String path) {
        // a trailing ".." means: go up one level
        if (path.length() >= 2 && path.substring(path.length() - 2, path.length()).equals("..")) {
            path = path.substring(0, path.lastIndexOf("/"));
            path = path.substring(0, path.lastIndexOf("/"));
        }

        currentPath = path;

        fileNames.clear();

        Log.d("LoadDialogFrag", "currentPath: " + currentPath);
        Log.d("LoadDialogFrag", "rootPath: " + rootPath);

        if (!currentPath.equals(rootPath)) {
            fileNames.add("..");
        }

        File dir = new File(path);
        // mkdirs turns a missing folder into an empty one rather than an error. listFiles can
        // still give null, which leaves only the ".." entry.
        dir.mkdirs();

        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().equals("__users")) {
                    fileNames.add(f.getName());
                }
            }
        }

        // Order is ".." first, then folders, then files, each group by String.compareTo. When
        // either name no longer exists on disk, the pair compares equal.
        Collections.sort(fileNames, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareNames((String) lhs, (String) rhs);
            }

            public int compareNames(String a, String b) {
                int result = -1;
                if (a.equals("..")) {
                    result = -1;
                } else if (b.equals("..")) {
                    result = 1;
                } else {
                    File fileA = new File(currentPath + "/" + a);
                    File fileB = new File(currentPath + "/" + b);

                    if (fileA.exists() && fileB.exists()) {
                        if (fileA.isDirectory() && fileB.isDirectory()) {
                            result = a.compareTo(b);
                        } else if (!fileA.isDirectory()) {
                            result = fileB.isDirectory() ? 1 : a.compareTo(b);
                        }
                    } else {
                        result = 0;
                    }
                }

                return result;
            }
        });

        selectedIndex = -1;
        // Setting the same adapter again makes the list redraw from the refilled fileNames.
        fileList.setAdapter(fileList.getAdapter()); // refresh adapter
    }

    public void setDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void dismiss() {
        // The listener is told first, while the fragment is still attached.
        if (dismissListener != null) dismissListener.onDismiss(this);

        // dismissAllowingStateLoss does not throw after the activity has saved its state.
        // popBackStack can throw then, so its IllegalStateException is caught and dropped.
        super.dismissAllowingStateLoss();

        try {
            getFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            // ignore
        }
    }
}
