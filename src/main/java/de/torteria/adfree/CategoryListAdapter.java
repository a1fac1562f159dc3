/*
 * Feeds a RecyclerView from a list of CategoryListItem rows, each tagged as a separator, a
 * category item or a header, and picks a matching layout and view holder for each tag. The caller
 * supplies the list and can swap it later with setListItems. Item rows use either a list layout or
 * a grid layout, chosen from the device kind, the column count and the large-tile setting, and
 * binding fills the text to suit that layout. Each item row offers two actions: a tap opens the
 * category screen, and the overflow icon opens a popup menu that is passed on to
 * CategoryPopupMenuHandler. Only one popup can be open at a time across all rows.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view-type values equal CategoryListItem's constants, so an item's itemType can be
     * returned directly as the view type.
     */
    public static final int SEPARATOR = 0;
    public static final int ITEM = 1;
    public static final int HEADER = 2;
    private final DateHelper mDateHelper;
    private final MyDataSource database;
    private final Context context;
    /**
     * Starts true and is set to false the first time a grid layout is inflated; nothing sets it
     * back, and item binding reads it to decide how to fill the text.
     */
    private boolean mListItemLayout = true;
    private ArrayList<CategoryListItem> listItems;
    /**
     * Shared by every row, so while a popup is open the overflow icons of all rows ignore clicks;
     * it is cleared when a menu entry is chosen or the popup is dismissed.
     */
    private boolean contextMenuActive = false;
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground = 0;
    private boolean mUseLargeTiles = false;
    private boolean mPhone = false;
    private int mColumns = 1;
    /**
     * Run just before a popup menu choice is handled, because that choice may start another
     * activity or restart the main screen.
     */
    private Runnable runnableSaveState;

    public CategoryListAdapter(Context context, ArrayList<CategoryListItem> listItems,
                               MyDataSource database, DateHelper dateHelper, boolean useLargeTiles, boolean isPhone,
                               int columns, Runnable runnableSaveState) {
        this.context = context;
        this.database = database;
        mDateHelper = dateHelper;
        this.listItems = listItems;
        mUseLargeTiles = useLargeTiles;
        mPhone = isPhone;
        mColumns = columns;
        this.runnableSaveState = runnableSaveState;

        // The theme's selectable background is resolved once here, and its resource id is applied
        // to every item row as it is created.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
    }

    /**
     * Only replaces the reference and does not notify the RecyclerView, so a refresh must be
     * triggered separately for the new rows to show.
     */
    public void setListItems(ArrayList<CategoryListItem> listItems) {
        this.listItems = listItems;
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return listItems.get(position).itemType;
    }

    public Category getItem(int pos) {
        return listItems.get(pos).category;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case SEPARATOR:
                View sep = LayoutInflater.from(parent.getContext()).inflate(R.layout.separator, parent, false);
                return new ViewHolderSeparator(sep);
            case ITEM:
                // Phones switch to the grid layout whenever there is more than one column; other
                // devices also need large tiles. For example, 2 columns with large tiles off gives
                // a grid on a phone and a list row on a tablet.
                int layout = R.layout.category_list_item;
                if (mPhone) {
                    if (mColumns > 1) {
                        mListItemLayout = false;
                        layout = R.layout.category_grid_item;
                    }
                } else {
                    if (mColumns > 1 && mUseLargeTiles) {
                        mListItemLayout = false;
                        layout = R.layout.category_grid_item;
                    }
                }

                View row = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                Util.setBackgroundResourceToView(row.findViewById(R.id.itemLayout), mBackground);
                return new ViewHolderItem(row);
            case HEADER:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_header, parent, false);
                return new ViewHolderHeader(header);
        }
        // Reached only for a view type other than the three constants.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryListItem item = listItems.get(position);
        // The casts hold because onCreateViewHolder made the holder from the same itemType value.
        if (item.itemType == CategoryListItem.SEPARATOR) {
            bindHolder((ViewHolderSeparator) holder, position);
        } else if (item.itemType == CategoryListItem.ITEM) {
            bindHolder((ViewHolderItem) holder, position);
        } else if (item.itemType == CategoryListItem.HEADER) {
            bindHolder((ViewHolderHeader) holder, position);
        }
    }

    private void bindHolder(ViewHolderSeparator holder, int position) {
        CategoryListItem si = listItems.get(position);
        holder.mTextView.setText(si.name);
    }

    private void bindHolder(ViewHolderHeader holder, int position) {
        CategoryListItem si = listItems.get(position);
        holder.mTextView1.setText(si.header1);
        holder.mTextView2.setText(si.header2);
        holder.mTextView3.setText(si.header3);
        holder.mTextView4.setText(si.header4);
    }

    private void bindHolder(final ViewHolderItem viewHolder, final int position) {
        final CategoryListItem li = listItems.get(position);
        // Selecting the name lets a long name scroll instead of being cut off.
        viewHolder.textName.setSelected(true); // scroll textView
        viewHolder.textName.setText(li.name);

        viewHolder.textSum.setTextColor(li.sumTextColor);

        // The list layout has separate label views, while the grid layout packs label and value
        // into one text; for example, totalLabel "Total" and sum "12.00" become "Total: 12.00".
        if (mListItemLayout) {
            viewHolder.textTotalLabel.setText(li.totalLabel);
            viewHolder.textBudgetLabel.setVisibility(li.visiblityBudget);
            viewHolder.textSum.setText(li.sum);
            viewHolder.textBudget.setText(li.budget);
        } else {
            viewHolder.textSum.setText(li.totalLabel + ": " + li.sum);
            viewHolder.textBudget.setText(li.budgetLabel + ": " + li.budget);
        }

        // The budget visibility value is shared by the bar, the budget text and, in the list
        // layout, the budget label, so all of them hide together.
        viewHolder.progressBar.setVisibility(li.visiblityBudget);
        viewHolder.textBudget.setVisibility(li.visiblityBudget);
        viewHolder.progressBar.setMax(li.progressMax);
        // reset before setting the actual progress
        viewHolder.progressBar.setProgress(0);
        viewHolder.progressBar.setProgress(li.progress);

        // Stored so editCategory can find the category bound to this row when it is tapped later.
        viewHolder.boundListItem = li;
        final ImageView overFlowImage = viewHolder.overFlowImage;
        viewHolder.position = position;
        viewHolder.circleImage.setImageDrawable(li.textDrawable);
        // A new listener is set on every bind, so a recycled holder always acts on its current
        // item through the captured li.
        viewHolder.overFlowImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The guard stops a second popup from opening while one is already showing.
                if (contextMenuActive == false) {
                    contextMenuActive = true;
                } else {
                    return;
                }

                // show popup menu
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(25);
                PopupMenu popup = new PopupMenu(context, overFlowImage);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.main_list_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Saves the caller's state before the handler acts on the chosen entry.
                        runnableSaveState.run();
                        CategoryPopupMenuHandler.HandlePopupMenu(item,
                                li.category,
                                context,
                                mDateHelper,
                                database,
                                v);

                        contextMenuActive = false;
                        return true;
                    }
                });
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    public void onDismiss(PopupMenu menu) {
                        contextMenuActive = false;
                    }
                });
                popup.show();
            }
        });
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping anywhere on the row opens the category screen rather than the popup.
                viewHolder.editCategory(v);
            }
        });
    }

    @Override
    public long getItemId(int pos) {
        // The id is just the position, so ids move when rows are inserted or removed.
        return pos;
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextView1;
        public final TextView mTextView2;
        public final TextView mTextView3;
        public final TextView mTextView4;

        public ViewHolderHeader(View view) {
            super(view);
            mView = view;
            mTextView1 = (TextView) mView.findViewById(R.id.textViewHeader1);
            mTextView2 = (TextView) mView.findViewById(R.id.textViewHeader2);
            mTextView3 = (TextView) mView.findViewById(R.id.textViewHeader3);
            mTextView4 = (TextView) mView.findViewById(R.id.textViewHeader4);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView1.getText();
        }
    }

    public static class ViewHolderSeparator extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextView;

        public ViewHolderSeparator(View view) {
            super(view);
            mView = view;
            mTextView = (TextView) mView.findViewById(R.id.textViewName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText();
        }
    }

    /**
     * Caches the item row's child views so binding does not search the view tree each time; in the
     * grid layout the label views may not exist, which is why binding only touches them in the
     * list layout.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView textName;
        public TextView textSum;
        public TextView textType;
        public TextView textTotalLabel;
        public TextView textBudgetLabel;
        public TextView textBudget;
        public ProgressBar progressBar;
        public View itemLayout;
        public ImageView circleImage;
        public ImageView overFlowImage;
        public CategoryListItem boundListItem;
        public int position;

        public ViewHolderItem(View view) {
            super(view);
            mView = view;

            textName = (TextView) mView.findViewById(R.id.textViewName);
            textSum = (TextView) mView.findViewById(R.id.textViewSum);
            textBudget = (TextView) mView.findViewById(R.id.textViewBudget);
            textTotalLabel = (TextView) mView.findViewById(R.id.textViewTotalLabel);
            textBudgetLabel = (TextView) mView.findViewById(R.id.textViewBudgetLabel);
            progressBar = (ProgressBar) mView.findViewById(R.id.progressBar1);
            itemLayout = mView.findViewById(R.id.itemLayout);
            circleImage = (ImageView) mView.findViewById(R.id.circle);
            overFlowImage = ((ImageView) mView.findViewById(R.id.imageView1));
        }

        @SuppressLint("NewApi")
        private void editCategory(View view) {
            // The row's context must be a MainActivity, because the date helper comes from it.
            MainActivity context = (MainActivity) view.getContext();
            Intent intent = new Intent(context, CategoryActivity.class);
            DateHelper mDateHelper = context.getDateHelper();
            intent.putExtra("Date", mDateHelper.getStartOfMonthWithoutOffset());
            intent.putExtra("categoryUuid", boundListItem.category.getUuid());
            // The scene transition is used only when Util allows it; both paths use request code
            // 27, the same code the popup menu actions use.
            if (Util.useLollipopAnimation()) {
                context.startActivityForResult(intent,
                        27,
                        ActivityOptions.makeSceneTransitionAnimation(context).toBundle());
            } else {
                context.startActivityForResult(intent, 27);
            }
        }
    }
}
