/*
 * Shows the shared documents of a meeting in a RecyclerView and uses a spinner to pick which
 * breakout session's documents are visible. Content goes into the full list listItems through
 * addContent or insertContent. Then refreshDocList, closeBreakout or a spinner pick calls
 * setBreakoutSessionNumberFiltering, which filters listItems into subDocList, sorts it, rebinds it
 * and refreshes the sticky section headers. insertContent alone changes nothing on screen, so the
 * visible rows stay unchanged until one of those calls runs. Tapping a row selects it and shows
 * open and delete controls. Open posts message 36 with the file to Main; delete asks for
 * confirmation and then posts message 35 with the content.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.BriteTor.Ta.ContentFileInfo
import com.BriteTor.Ta.ContentInfo
import com.BriteTor.Ta.ContentManager
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.MainSingleton.DialogManager
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol
import com.BriteTor.Ta.MainSingleton.SessionInfo
import com.BriteTor.Ta.MainSingleton.SharingManager
import com.BriteTor.Ta.R
import com.BriteTor.Ta.UiComponents.RecyclerSectionItemDecoration
import com.BriteTor.Ta.Utils.Constants
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

class MainShareList(parentActivity: FragmentActivity, root: View, breakoutSessionNumber: Int) :
    RecyclerView.Adapter<MainShareList.ViewHolder>() {
    val parentActivity: FragmentActivity
    val root: View
    private val recyclerView: RecyclerView
    private val spinnerAdapter: SpinnerAdapter
    private val breakoutSessionNameSpinner: Spinner
    /**
     * The row drawn in the highlight colour, matched by contentID and fileID. It is cleared
     * whenever subDocList is rebuilt and after open or delete.
     */
    private var selectedDocItem: DocListItem? = null
    /**
     * The breakout session whose items are shown while breakout is enabled. The setter ignores -1,
     * so passing -1 keeps the current value.
     */
    private var breakoutSessionNumberFiltering: Int
    /**
     * Sorts by a joined string key, so numbers compare as text: content ID 10 ("3_10_...") sorts
     * before content ID 2 ("3_2_...").
     */
    private val comparator: Comparator<DocListItem?>
    /**
     * Orders categories by ascending session number, so the main session 0 comes first.
     */
    private val comparatorCategory: Comparator<BreakoutSessionNameCategory?>
    private val breakoutSessionNameCategoryList = ArrayList<BreakoutSessionNameCategory?>()
    /**
     * The filtered, sorted subset of listItems that the adapter and the section callback index
     * into.
     */
    private val subDocList = ArrayList<DocListItem?>()
    /**
     * Every known item across all breakout sessions.
     */
    private val listItems = ArrayList<DocListItem?>()
    /**
     * The IDs remembered for the delete dialog, because its OK callback runs after selectedDocItem
     * has been cleared; -1 means none.
     */
    private var selectedContentID = -1L
    private var selectedContentFileID = -1L

    /**
     * Each access fetches the singleton again rather than caching it.
     */
    private val main: Main?
        get() = Main.getInstance()

    private val sessionInfo: SessionInfo?
        get() = main!!.sessionInfo

    private val sharingManager: SharingManager
        get() = SharingManager.getInstance()

    init {
        this.parentActivity = parentActivity
        this.root = root
        // The adapter is attached to the RecyclerView later in this block, after the spinner's
        // list and the filter have been set up.
        this.recyclerView = root.findViewById<RecyclerView>(R.id.main_share_recycler_view)
        this.recyclerView.setLayoutManager(LinearLayoutManager(parentActivity, LinearLayoutManager.VERTICAL, false))
        this.spinnerAdapter = SpinnerAdapter(parentActivity, R.layout.menu_share_list_breakout_slected, this.breakoutSessionNameCategoryList)
        this.breakoutSessionNameSpinner = root.findViewById<Spinner>(R.id.main_share_list_session_spinner)
        this.breakoutSessionNumberFiltering = breakoutSessionNumber
        this.recyclerView.setAdapter(this)
        this.breakoutSessionNameSpinner.setAdapter(this.spinnerAdapter)
        this.breakoutSessionNameSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The chosen category's number is always zero or more here, so the filter takes it
                // and the list is rebuilt for that session.
                setBreakoutSessionNumberFiltering(breakoutSessionNameCategoryList[position]!!.number)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })
        this.comparator = object : Comparator<DocListItem?> {
            override fun compare(item1: DocListItem?, item2: DocListItem?): Int {
                // Example key: type 3, content 42, itemType 1, file 0, name "a" gives
                // "3_42_1_0_a". Items of one type and content stay next to each other, which lets
                // the section callback find each group boundary.
                val key1 =
                    java.lang.String.valueOf(item1!!.contentType().toInt()) + "_" + item1.contentID() + "_" + item1.itemType()
                        .toInt() + "_" + item1.fileID() + "_" + item1.displayName()
                val key2 =
                    java.lang.String.valueOf(item2!!.contentType().toInt()) + "_" + item2.contentID() + "_" + item2.itemType()
                        .toInt() + "_" + item2.fileID() + "_" + item2.displayName()
                return key1.compareTo(key2)
            }
        }
        this.comparatorCategory = object : Comparator<BreakoutSessionNameCategory?> {
            override fun compare(
                item1: BreakoutSessionNameCategory?,
                item2: BreakoutSessionNameCategory?
            ): Int {
                // Never returns 0; setBreakoutSessionNameCategoryList keeps session numbers
                // unique, so equal numbers are not compared.
                return if (item1!!.number > item2!!.number) 1 else -1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(this.parentActivity).inflate(R.layout.menu_share_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = this.subDocList[position]
        // The colour and typeface are set on every bind because recycled holders may still carry
        // the highlight from another row.
        holder.nameView.setText("   " + item!!.displayName())
        holder.nameView.setTextColor(Color.WHITE)
        holder.nameView.setTypeface(Typeface.DEFAULT_BOLD)
        // A row is highlighted when its content and file IDs equal those of the selection, even if
        // it is a different object.
        if ((this.selectedDocItem != null) && (item.contentID() == selectedDocItem!!.contentID()) && (item.fileID() == selectedDocItem!!.fileID())) {
            holder.nameView.setTextColor(ContextCompat.getColor(parentActivity, R.color.colorPrimary2))
            holder.nameView.setTypeface(Typeface.DEFAULT_BOLD)
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // When share control is not allowed, the action panel is hidden and the tap does
                // nothing.
                if (!sessionInfo!!.enableShareControl(0)) {
                    root.findViewById<View>(R.id.main_share_list_selected_layout).setVisibility(View.GONE)
                    return
                }

                // Rows cannot be selected while screen sharing or MAC sharing is in use.
                if (sessionInfo!!.isUseScreenShare() || sessionInfo!!.isUseMACShare()) {
                    return
                }

                // In video VR mode a row can be selected only if documents are shown over the
                // background.
                if (sessionInfo!!.isVideoVRMode() && !sessionInfo!!.isVRDocOverBackground()) {
                    return
                }

                if (listItems.isEmpty()) return

                selectedDocItem = item
                // Rebinds every row so the old highlight goes and the new one appears.
                notifyDataSetChanged()

                root.findViewById<View>(R.id.main_share_list_selected_layout).setVisibility(View.VISIBLE)
                // The open and delete listeners are set again on each tap; they read
                // selectedDocItem when clicked, not this row.
                root.findViewById<View>(R.id.main_share_list_selected_open)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            onOpen()
                        }
                    })

                root.findViewById<View>(R.id.main_share_list_selected_delete)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            onDelete()
                        }
                    })
            }
        })

        holder.itemView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun getItemCount(): Int {
        return this.subDocList.size
    }

    /**
     * Empties the items and the session categories, then reset resets the filter for the current
     * breakout state.
     */
    fun removeAllContent() {
        this.listItems.clear()
        this.breakoutSessionNameCategoryList.clear()
        this.spinnerAdapter.notifyDataSetChanged()
        reset()
    }

    /**
     * The getter builds a new callback on each access; setStickyHeader reads it only when it first
     * adds the decoration.
     */
    private val sectionCallback: RecyclerSectionItemDecoration.SectionCallback
        get() = object : RecyclerSectionItemDecoration.SectionCallback {
            override fun isSection(position: Int): Boolean {
                // Position 0 always starts a section. After that, a header starts when the type
                // changes (types below 7) or when the content name changes (types 7 and up).
                // Example: two type-8 files from contents "A" then "B" give a header at "B".
                if (position == 0) {
                    return true
                } else {
                    val item1 = subDocList[position - 1]
                    val item2 = subDocList[position]
                    if (item2!!.contentType() < 7) {
                        return item1!!.contentType() != item2.contentType()
                    } else {
                        return item1!!.contentName() != item2.contentName()
                    }
                }
            }

            override fun getSectionHeader(position: Int): CharSequence {
                val item = subDocList[position]
                if (item!!.contentType() < 7) {
                    // Types below 7 take the shared name of their content type as header; the
                    // others show their own content name.
                    return ContentManager.getContentTypeName(item.contentType())
                } else {
                    return item.contentName()
                }
            }
        }

    fun getDocListItem(content: ContentInfo): DocListItem? {
        // Returns the first item with matching type and content ID and does not check fileID; it
        // is used for single-item content (types below 7).
        for (item in this.listItems) {
            if ((item!!.contentType() == content.contentType()) && (item.contentID() == content.contentID())) {
                return item
            }
        }
        return null
    }

    /**
     * Matches one file of multi-file content by type, content ID and file ID.
     */
    fun getDocListItem(content: ContentInfo, file: ContentFileInfo): DocListItem? {
        for (item in this.listItems) {
            if ((item!!.contentType() == content.contentType()) && (item.contentID() == content.contentID()) && (item.fileID() == file.fileID())) {
                return item
            }
        }
        return null
    }

    fun hasContent(content: ContentInfo): Boolean {
        for (item in this.listItems) {
            // Checks content ID and breakout session only, so the same ID in another session
            // counts as different.
            if ((item!!.contentID() == content.contentID()) && (item!!.breakoutSessionNumber() == content.breakoutSessionNumber())) {
                return true
            }
        }
        return false
    }

    fun removeContent(content: ContentInfo) {
        // Types below 7 are stored as one item; other types have one item per file, and each is
        // removed separately.
        if (content.contentType() < 7) {
            val item = getDocListItem(content)
            if (item != null) this.listItems.remove(item)
        } else {
            for (i in 0..<content.numberOfFile()) {
                val file = content.getFileByIndex(i)
                val item = getDocListItem(content, file!!)
                if (item != null) this.listItems.remove(item)
            }
        }
        // Rebuilds subDocList so the removal appears on screen and the selection is cleared.
        refreshDocList()
    }

    /**
     * Content already present with the same ID and breakout session is removed before reinsertion,
     * so it is never listed twice; deleted content is only removed. Each removeContent call also
     * rebuilds the visible list.
     */
    fun addContent(content: ContentInfo) {
        if (content.isDel()) {
            this.removeContent(content)
            return
        }

        if (hasContent(content)) {
            removeContent(content)
        }

        insertContent(content)
    }

    fun insertContent(content: ContentInfo) {
        // With breakout on, the content's session is added as a spinner category if it is new.
        if (BreakoutProtocol.isBreakoutEnable()) {
            setBreakoutSessionNameCategoryList(content.breakoutSessionNumber())
        }

        // For types below 7 the content name is both the display name and the group name; itemType
        // is always 1.
        if (content.contentType() < 7) {
            val item = DocListItem(
                1.toByte(),
                content.contentType(),
                content.contentID(),
                content.fileID(),
                content.contentName(),
                content.contentName(),
                content.breakoutSessionNumber()
            )
            this.listItems.add(item)
        } else {
            // Only non-null files are added. Each row shows the file's name and keeps the content
            // name for its section header.
            for (i in 0..<content.numberOfFile()) {
                val file = content.getFileByIndex(i)
                if (file != null) {
                    val item = DocListItem(
                        1.toByte(),
                        content.contentType(),
                        content.contentID(),
                        file.fileID(),
                        file.displayName(),
                        content.contentName(),
                        content.breakoutSessionNumber()
                    )
                    this.listItems.add(item)
                }
            }
        }
    }

    /**
     * Outside breakout, or inside the main session, -1 keeps the current filter. In a breakout
     * room the filter is set to the launcher's breakout number.
     */
    fun refreshDocList() {
        if (!BreakoutProtocol.isBreakoutEnable()) {
            setBreakoutSessionNumberFiltering(-1)
        } else {
            if (BreakoutProtocol.inMainSession()) {
                setBreakoutSessionNumberFiltering(-1)
            } else {
                setBreakoutSessionNumberFiltering(main!!.launcherParam.breakoutNumber())
            }
        }
    }

    private fun setBreakoutSessionNameCategoryList(breakoutSessionNumber: Int) {
        // Each session number is added only once, then the list is sorted again and the spinner is
        // updated.
        for (category in breakoutSessionNameCategoryList) {
            if (category!!.number == breakoutSessionNumber) {
                return
            }
        }
        this.breakoutSessionNameCategoryList.add(BreakoutSessionNameCategory(breakoutSessionNumber))
        Collections.sort(this.breakoutSessionNameCategoryList, this.comparatorCategory)
        this.spinnerAdapter.notifyDataSetChanged()
    }

    private fun prepareSubDocList() {
        // Without breakout, every item is shown whatever its session number.
        if (!BreakoutProtocol.isBreakoutEnable()) {
            this.subDocList.clear()
            this.subDocList.addAll(this.listItems)
        } else {
            this.subDocList.clear()
            for (item in this.listItems) {
                if (item!!.breakoutSessionNumber() == this.breakoutSessionNumberFiltering) {
                    this.subDocList.add(item)
                }
            }
        }

        // The sort must run before rebinding so that the positions the section callback reads
        // match the rows on screen.
        Collections.sort(this.subDocList, this.comparator)
        // Positions have changed, so any previous selection is dropped.
        this.selectedDocItem = null
        notifyDataSetChanged()
    }

    private fun setBreakoutSessionNumberFiltering(breakoutSessionNumber: Int) {
        // Only zero or more replaces the filter; the list and headers are rebuilt in every case.
        if (breakoutSessionNumber > -1) {
            breakoutSessionNumberFiltering = breakoutSessionNumber
        }
        prepareSubDocList()
        setStickyHeader()
    }

    /**
     * Unlike refreshDocList, this sets the filter directly to 0 or the launcher's breakout number.
     * It does not rebuild the headers; the next filter change does that.
     */
    private fun reset() {
        selectedDocItem = null
        this.listItems.clear()
        this.subDocList.clear()
        notifyDataSetChanged()

        if (!BreakoutProtocol.isBreakoutEnable()) {
            this.breakoutSessionNumberFiltering = 0
        } else {
            if (BreakoutProtocol.inMainSession()) {
                this.breakoutSessionNumberFiltering = 0
            } else {
                this.breakoutSessionNumberFiltering = main!!.launcherParam.breakoutNumber()
            }
        }
    }

    private fun setStickyHeader() {
        if (recyclerView == null) {
            return
        }

        // The section decoration is added once, with 26dp headers; later calls only invalidate it
        // so the headers are worked out again from the new subDocList.
        if (recyclerView.getItemDecorationCount() < 1) {
            val headerHeight = Constants.convertDipToPx(this.parentActivity, 26.0f).toInt()
            val sectionItemDecoration = RecyclerSectionItemDecoration(headerHeight, true, this.sectionCallback)
            recyclerView.addItemDecoration(sectionItemDecoration)
        } else {
            recyclerView.invalidateItemDecorations()
        }
    }

    private fun onOpen() {
        if (this.selectedDocItem == null) return

        // Acts only when getUseCSS is true.
        if (!sharingManager.getUseCSS()) return

        val manager = this.sharingManager.getContentManager()

        // Looks the content up again by ID, so content that is now deleted or not accessible is
        // ignored even if it is still listed.
        val content = manager!!.getContentByID(this.selectedDocItem!!.contentID())
        if (content == null) return

        if ((content.isDel()) || !content.isAccessable()) return

        val file = manager.getContentFile(this.selectedDocItem!!.contentID(), this.selectedDocItem!!.fileID())
        if (file == null) return

        // Posts message 36 with the file record taken from the content manager.
        this.main!!.postMessage(36, file)

        this.selectedDocItem = null
        notifyDataSetChanged()
    }

    private fun onDelete() {
        if (this.selectedDocItem == null) return

        if (!sharingManager.getUseCSS()) return

        val manager = this.sharingManager.getContentManager()

        val content = manager!!.getContentByID(this.selectedDocItem!!.contentID())
        if (content == null) return

        if ((content.isDel()) || !content.isAccessable()) return

        val file = manager.getContentFile(this.selectedDocItem!!.contentID(), this.selectedDocItem!!.fileID())
        if (file == null) return

        // The IDs are stored in fields because the dialog's buttons run after this method has
        // cleared the selection.
        this.selectedContentID = file.contentID()
        this.selectedContentFileID = file.fileID()

        var message: String? = null
        // Types below 7 name the content type and the content. Other types name the content and
        // give its file count.
        if (content.contentType() < 7) {
            message = parentActivity.getString(
                R.string.ids_content_list_0002,
                ContentManager.getContentTypeName(content.contentType()),
                content.contentName()
            )
        } else {
            message = parentActivity.getString(
                R.string.ids_content_list_0001,
                content.contentName(),
                content.numberOfFile()
            )
        }

        // Any earlier delete dialog is dismissed first, so DialogManager holds at most one.
        DialogManager.getInstance().mAlertdialogDeleteDocFile =
            DialogManager.DismissDialog(DialogManager.getInstance().mAlertdialogDeleteDocFile)

        DialogManager.getInstance().mAlertdialogDeleteDocFile =
            AlertDialog.Builder(parentActivity)
                .setMessage(message)
                .setPositiveButton(parentActivity.getString(R.string.ids_app_ok)) { dialog, which ->
                    dialog!!.dismiss()

                    root.findViewById<View>(R.id.main_share_list_selected_layout)
                        .setVisibility(View.GONE)
                    // Posts message 35 with the content found by the stored content ID; the stored
                    // file ID is not passed.
                    this@MainShareList.main!!.postMessage(
                        35,
                        this@MainShareList.sharingManager.getContentManager()!!
                            .getContentByID(this@MainShareList.selectedContentID)
                    )
                }
                .setNegativeButton(Main.getInstance().getString(R.string.ids_app_cancel)) { dialog, which ->
                    this@MainShareList.selectedContentID = -1
                    this@MainShareList.selectedContentFileID = -1
                    dialog.dismiss()
                }
                .show()

        // The highlight is removed as soon as the dialog opens, whatever the user then chooses.
        this.selectedDocItem = null
        notifyDataSetChanged()
    }

    /**
     * Reduces the spinner to the main session only, selects it and shows session 0's items.
     */
    fun closeBreakout() {
        this.breakoutSessionNameCategoryList.clear()
        breakoutSessionNameCategoryList.add(BreakoutSessionNameCategory(0))
        this.spinnerAdapter.notifyDataSetChanged()
        this.breakoutSessionNameSpinner.setSelection(0)
        setBreakoutSessionNumberFiltering(0)
    }

    /**
     * Session 0 gets the main-group title; any other number gets the numbered group title.
     */
    inner class BreakoutSessionNameCategory(val number: Int) {
        internal val title: String

        init {
            if (number == 0) {
                this.title = Main.getInstance().getString(R.string.meetingBreakoutContentsListMainGroupTitle)
            } else {
                this.title = Main.getInstance().getString(R.string.meetingBreakoutContentsListGroupTitle, number)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView

        init {
            this.nameView = itemView.findViewById<TextView>(R.id.main_share_list_item_title)
        }
    }

    /**
     * Wraps the same list object as breakoutSessionNameCategoryList, so changes appear after
     * notifyDataSetChanged.
     */
    inner class SpinnerAdapter(context: Context, resource: Int, breakoutSessionNameList: ArrayList<BreakoutSessionNameCategory?>) :
        ArrayAdapter<BreakoutSessionNameCategory?>(context, resource, breakoutSessionNameList) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = this@MainShareList.parentActivity.getLayoutInflater()
                    .inflate(R.layout.menu_share_list_breakout_slected, parent, false)
            }
            val sessionName = view!!.findViewById<TextView>(R.id.main_share_list_breakout_session_name)
            val item = getItem(position)
            sessionName.setText(item!!.title)

            // When there is only one session, any click listener on the collapsed view is cleared.
            if (this.getCount() == 1) {
                view.setOnClickListener(null)
            }

            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View? = convertView
            if (view == null) {
                view = this@MainShareList.parentActivity.getLayoutInflater()
                    .inflate(R.layout.menu_share_list_breakout_dropdown, parent, false)
            }
            val sessionName = view!!.findViewById<TextView>(R.id.main_share_list_breakout_session_name)
            val item = getItem(position)
            // Unlike getView, a null item here leaves the label as it is instead of failing.
            if (item != null) {
                sessionName.setText(item.title)
            }
            return view
        }
    }
}
