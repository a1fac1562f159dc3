/*
 * Binds a list of EntryListItem rows to a RecyclerView and picks one of four layouts for each row
 * from the item's itemType. onCreateViewHolder inflates the layout for a view type.
 * onBindViewHolder looks the row up again by position and passes it to a bindHolder overload,
 * which copies the row's prepared strings, colours and images into the views. Entry rows get two
 * click handlers: tapping the row opens the entry's details, and tapping the overflow icon shows a
 * popup whose choice goes to EntryPopupMenuHandler.HandlePopupMenu. Both handlers run the owner's
 * saveState runnable first, and a finished popup action runs the owner's refresh runnable on the
 * UI thread.
 */
package de.torteria.adfree;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

class EntryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> { 
	  	/**
	  	 * View-type codes with the same values as EntryListItem's constants, because
	  	 * getItemViewType returns an item's itemType unchanged and onCreateViewHolder switches on
	  	 * these values.
	  	 */
	  	public static final int SEPARATOR = 0;
		public static final int ITEM = 1;
		public static final int HEADER = 2;
		public static final int HEADER2 = 3;
		
		
	   /**
	    * Resource id of the theme's selectableItemBackground, resolved once in the constructor and
	    * set on each entry row's itemLayout.
	    */
	   private int mBackground = 0;
	   private final TypedValue mTypedValue = new TypedValue();
	   private int mColumns = 1;
	   /**
	    * When true, bindHolder does not apply the item's amountTextColor, so the amount keeps the
	    * colour its layout gives it.
	    */
	   private boolean mCategoryList = false;
	   /**
	    * When true, entry rows use the grid item layout instead of the list item layout.
	    */
	   private boolean mPortraitPhone = false;
	   
	   
	   
	/**
	 * Holder for HEADER2 rows (search_header), which show a total label and a total value.
	 */
	public static class ViewHolderHeader2 extends RecyclerView.ViewHolder {
		    public final View mView; 
		    public final TextView mTextViewTotalLabel;
		    public final TextView mTextViewTotal;

		    public ViewHolderHeader2(View view) {
		        super(view);
		        mView = view;
		        mTextViewTotalLabel = (TextView) view.findViewById(R.id.textViewTotalLabel);
		        mTextViewTotal = (TextView) view.findViewById(R.id.textViewTotal);
		       
		        
		    }

		    @Override
		    public String toString() {
		        return super.toString() + " '" + mTextViewTotal.getText(); 
		    }
		}
	   
	   /**
	    * Holder for HEADER rows, which show month, total and budget; the whole view's background
	    * takes the item's headerColor.
	    */
	   public static class ViewHolderHeader extends RecyclerView.ViewHolder {
		    public final View mView; 
		    public final TextView mTextViewMonth;
		    public final TextView mTextViewTotal;
		    public final TextView mTextViewBudget;

		    public ViewHolderHeader(View view) {
		        super(view);
		        mView = view;
		        mTextViewMonth = (TextView) view.findViewById(R.id.textViewMonth);
		        mTextViewTotal = (TextView) view.findViewById(R.id.textViewTotal);
		        mTextViewBudget = (TextView) view.findViewById(R.id.textViewBudget);
		        
		        
		    }

		    @Override
		    public String toString() {
		        return super.toString() + " '" + mTextViewMonth.getText(); 
		    }
		}
	   
	   /**
	    * Holder for SEPARATOR rows, which show only the item's name.
	    */
	   public static class ViewHolderSeparator extends RecyclerView.ViewHolder {
		    public final View mView; 
		    public final TextView mTextView;

		    public ViewHolderSeparator(View view) {
		        super(view);
		        mView = view;
		        mTextView = (TextView) view.findViewById(R.id.textViewName);
		        
		    }

		    @Override
		    public String toString() {
		        return super.toString() + " '" + mTextView.getText(); 
		    }
		}


		/**
		 * Supplied by the owner: saveState runs before any row tap or popup action, and refresh
		 * runs after a popup action's callback, posted to the UI thread.
		 */
		private final Runnable refreshRunnable;
		private final Runnable saveStateRunnable;
	   public EntryListAdapter(Context context, ArrayList<EntryListItem> items,
			MyDataSource data, DateHelper helper, boolean categoryList,
			Runnable refeshRun, Runnable saveState, boolean portraitPhone) {
		this.context = context;
		this.database = data;
		this.mDateHelper = helper;
		this.listItems = items;
		this.mCategoryList = categoryList;
		this.refreshRunnable = refeshRun;
		this.mPortraitPhone = portraitPhone;
		this.saveStateRunnable = saveState;
		
		// With resolveRefs true, mTypedValue.resourceId holds the drawable the attribute points
		// to, and the next line reads it.
		context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
	    mBackground = mTypedValue.resourceId;
		
	    
	   }

	   /**
	    * Holds one entry row's views plus its bound item and position; li is reassigned on every
	    * bind, and the click listeners read viewHolder.li when clicked, so a recycled holder acts
	    * on the item it currently shows.
	    */
	   public class EntryViewHolder extends RecyclerView.ViewHolder {

	        public TextView textName, textAmount ,textAccount ,textCategory;
	        public View itemLayout;
	        public ImageView iconImage, circleImage, overFlowImage;
	        public CircularImageView photoImage;
	        public int position;
	        public EntryListItem li;
	       
	       public EntryViewHolder(View view) {
	            super(view);
	            textName = (TextView) view.findViewById(R.id.textViewName);
	            textAmount = (TextView) view.findViewById(R.id.textViewSum);
	            textAccount = (TextView) view.findViewById(R.id.textViewAccount);
	            textCategory = (TextView) view.findViewById(R.id.textViewCategory);   
	            itemLayout = view.findViewById(R.id.itemLayout);
	            circleImage = (ImageView) view.findViewById(R.id.categoryImage);
	            iconImage = (ImageView) view.findViewById(R.id.recurring);   
	            overFlowImage = (ImageView) view.findViewById(R.id.imageView1);
	            photoImage = (CircularImageView) view.findViewById(R.id.photoImage);
	        }
	    }

	   

	   /**
	    * Shared by all rows: set when a popup opens and cleared on a menu choice or dismissal, so
	    * taps on any overflow icon are ignored while a popup is showing.
	    */
	   private boolean contextMenuActive = false;
	   @Override
	   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		   View view;
	      switch (viewType) {
	         case SEPARATOR:
	        	 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.separator, parent, false);
	            return new ViewHolderSeparator(view);
	         case ITEM:
	        	 
	        	  // Both layouts must contain every id that EntryViewHolder looks up.
	        	  if (mPortraitPhone)
		            {
		            	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.entry_grid_item, parent, false);
		            }
		            else
		            {
		            	 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.entry_list_item, parent, false);
		            	
		            }
	        	     	
		            
	        	 // The selectable background goes on itemLayout, the same view that later gets the
	        	 // row click listener.
	        	 Util.setBackgroundResourceToView(view.findViewById(R.id.itemLayout), mBackground);
	            return new EntryViewHolder(view);
	         case HEADER:
	        	 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
	        	 return new ViewHolderHeader(view);
	         case HEADER2:
		        	 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_header, parent, false);
		        	 return new ViewHolderHeader2(view); 
	         
	         
	      }
	      return null;
	   }

	   @Override
	   public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
	      // Each cast holds because onCreateViewHolder built the holder for the same itemType that
	      // getItemViewType reported for this position.
	      switch (listItems.get(position).itemType) {
	         case SEPARATOR:
	        	 bindHolder((ViewHolderSeparator) holder, position); 
	            break;
	         case ITEM:
	        	 bindHolder((EntryViewHolder) holder, position); 
	        	 
	            break;
	         case HEADER:
	        	 bindHolder((ViewHolderHeader) holder, position); 
	            break;
	         case HEADER2:
	        	 bindHolder((ViewHolderHeader2) holder, position); 
	            break;
	      }
	   }

	   private void bindHolder(ViewHolderSeparator holder, final int position) {
		   EntryListItem li = listItems.get(position);
		
		   holder.mTextView.setText(li.name);  
	   }
	   
	   private void bindHolder(ViewHolderHeader holder, final int position) {
		   EntryListItem li = listItems.get(position);
		   holder.mTextViewBudget.setText(li.txtBudget);
		   holder.mTextViewMonth.setText(li.txtMonth);
		   holder.mTextViewTotal.setText(li.txtTotal);
		   holder.mView.setBackgroundColor(li.headerColor);
	   }
	   
	   private void bindHolder(ViewHolderHeader2 holder, final int position) {
		   EntryListItem li = listItems.get(position);
		   holder.mTextViewTotal.setText(li.txtTotal);
		   holder.mTextViewTotalLabel.setText(li.txtTotalLabel);
	   }
	   /**
	    * Copies the item's display fields into the row and installs new click listeners on every
	    * bind, which replace those left from the holder's previous item.
	    */
	   private void bindHolder(final EntryViewHolder viewHolder, final int position) {
		   
		   viewHolder.li = listItems.get(position);
		     
		   
		   
		   
		   // A TextView only runs a marquee ellipsize while selected, so this lets a long name
		   // scroll if the layout asks for a marquee.
		   viewHolder.textName.setSelected(true);
		   viewHolder.textName.setText(viewHolder.li.name);
		   viewHolder.textAmount.setText(viewHolder.li.amount);
		   if (!mCategoryList)
			   viewHolder.textAmount.setTextColor(viewHolder.li.amountTextColor);
		   viewHolder.textAccount.setText(viewHolder.li.account);
		   viewHolder.textCategory.setText(viewHolder.li.category);
		 
		   
		   // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
		   // they recur.
		   if (viewHolder.li.isRecurring) {
			   viewHolder.iconImage.setVisibility(View.VISIBLE);
		   } else {
			   viewHolder.iconImage.setVisibility(View.INVISIBLE);
		   }
		   // A photo, if present, replaces the letter drawable; both image views are set on every
		   // bind because a recycled holder may still show the other case.
		   if (viewHolder.li.image != null)
		   {
			   viewHolder.circleImage.setVisibility(View.INVISIBLE);
			   viewHolder.photoImage.setVisibility(View.VISIBLE);
			   viewHolder.photoImage.setImageBitmap(viewHolder.li.image);
		   } else {
			   viewHolder.photoImage.setVisibility(View.INVISIBLE);
			   viewHolder.circleImage.setVisibility(View.VISIBLE);
			   viewHolder.circleImage.setImageDrawable(viewHolder.li.textDrawable);
		   }
		   final ImageView overFlowImage = viewHolder.overFlowImage;
		   viewHolder.position = position;
		   
		   viewHolder.overFlowImage.setOnClickListener(new View.OnClickListener() {
			   public void onClick(final View v) {
				   // Ignore the tap while another popup from this adapter is open.
				   if (!contextMenuActive) {
					   contextMenuActive = true;
					   Vibrator vibrator = (Vibrator) EntryListAdapter.this.context.getSystemService(Context.VIBRATOR_SERVICE);
			    	   vibrator.vibrate(25);
					   //edit, delete or clone
					   PopupMenu popup = new PopupMenu(EntryListAdapter.this.context, overFlowImage);
					   
					   // Transfer entries get their own menu resource; the ids of both menus are
					   // dispatched by HandlePopupMenu.
					   if (viewHolder.li.isTransfer)
						   popup.getMenuInflater().inflate(R.menu.transfer_list_menu, popup.getMenu());
					   else 
						   popup.getMenuInflater().inflate(R.menu.entry_list_menu, popup.getMenu());
					   // The context must be an Activity here, because refresh is posted with
					   // runOnUiThread.
					   final Activity act = (Activity) EntryListAdapter.this.context;
					   popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							
						
							public boolean onMenuItemClick(MenuItem item) {
								// Saves the owner's state before the action, which may start
								// another activity or change stored data.
								saveStateRunnable.run();
								EntryPopupMenuHandler.HandlePopupMenu(item, viewHolder.li.entry, EntryListAdapter.this.context, database,
										mDateHelper, v, new Runnable() {
											
													
							             	
											public void run() {
												// The callback can run from a dialog's callback, so
												// the refresh is posted to the UI thread before it
												// touches views.
												act.runOnUiThread(new Runnable() {
													
													
													public void run() {
														refreshRunnable.run();
													}
												});
											}
										});
								// Cleared here as well as in onDismiss so that a new popup can
								// open after a choice.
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
			   }
		   });
		   
		   // Tapping the row calls editEntry with both flags false, which starts DetailsActivity.
		   viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
			    	
				    
		        	public void onClick(View arg0) {
		        		saveStateRunnable.run();
		        		//show entry details
		        		EntryPopupMenuHandler.editEntry(viewHolder.li.entry, viewHolder.li.cat, mDateHelper,EntryListAdapter.this.context, arg0, false, false);
		        	}       
		         });
	   }
	   
	  
	   
	   @Override
		public int getItemViewType(int position) {
		    // The stored itemType is returned unchanged, so every item must use one of the four
		    // codes above.
		    return listItems.get(position).itemType;
		}
	   
	   public int getColumns() {
			return mColumns;
		}

		public void setColumns(int mColumns) {
			this.mColumns = mColumns;
		}
	   private final ArrayList<EntryListItem> listItems;   
	   private final MyDataSource database;
	   private final DateHelper mDateHelper;
	   private final Context context;

	   public int getCount() {
			return listItems.size();
		}

		/**
		 * Returns the Entry behind a row; EntryListItem leaves it null unless set, as in header
		 * and separator rows that don't fill it.
		 */
		public Object getItem(int position) {
			return listItems.get(position).entry;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount() {
			return 4;
		}

		/**
		 * RecyclerView's row count, equal to getCount.
		 */
		public int getItemCount() {
			return listItems.size();
		}	   
}
