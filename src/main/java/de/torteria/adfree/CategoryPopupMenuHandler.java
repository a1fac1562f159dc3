/*
 * Turns a choice from a category row's popup menu into an action. Opening, editing and adding an
 * entry each start a screen with startActivityForResult and request code 27, passing the
 * category's uuid. Deleting asks for confirmation first, and only on confirmation removes the
 * category and restarts the main screen. The context passed in has to be an Activity, and for
 * delete a MainActivity, because it is cast.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

public class CategoryPopupMenuHandler {
    static void HandlePopupMenu(MenuItem item,
                                final Category cat,
                                final Context context,
                                DateHelper dateHelper,
                                final MyDataSource dataBase,
                                final View view) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_open:
                Intent intent = new Intent(context, CategoryActivity.class);
                intent.putExtra("categoryUuid", cat.getUuid());
                intent.putExtra("Date", dateHelper.getStartOfMonthWithoutOffset());
                ((Activity) context).startActivityForResult(intent,
                        27);
                return;
            case R.id.menu_edit:
                editCategory(cat, context, view, dataBase, dateHelper);
                return;
            case R.id.menu_delete:
                // Nothing is deleted until the user confirms; cancel runs no action because null
                // is passed as its handler.
                MsgBox.ask(context, context.getString(R.string.delete_cat),
                        context.getString(R.string.delete),
                        context.getString(R.string.cancel), new Runnable() {

                            public void run() {
                                // After the delete, the account is marked modified and
                                // MainActivity restarts so the list is rebuilt without the removed
                                // category.
                                dataBase.deleteCategory(cat);
                                Util.getInstance().setAccountModified(true,
                                        context);
                                ((MainActivity) context).restart();
                            }
                        }, null);
                return;
            case R.id.menu_new:
                // The new-entry screen gets the category's name as well as its uuid, but no date.
                intent = new Intent(context, EntryActivity.class);
                intent.putExtra("categoryUuid", cat.getUuid());
                intent.putExtra("categoryName", cat.getCategory());
                ((Activity) context).startActivityForResult(intent,
                        27);
                return;
        }
    }

    @SuppressLint("NewApi")
    static void editCategory(Category category,
                             Context context,
                             View view,
                             MyDataSource database,
                             DateHelper dateHelper) {
        // Opens the category editor with the category uuid and the start of the current month,
        // using the same request code as the other actions.
        Intent intent = new Intent(context, EditCategoryActivity.class);
        intent.putExtra("categoryUuid", category.getUuid());
        intent.putExtra("Date", dateHelper.getStartOfMonthWithoutOffset());
        ((Activity) context).startActivityForResult(intent,
                27);
    }
}
