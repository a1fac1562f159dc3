/*
 * Refreshes the home-screen balance widget: onUpdate opens the data source and loads the
 * categories of the current month. Saldo computes the month and today figures from them, and these
 * are written as formatted currency into a RemoteViews built from getLayout. Two click targets are
 * attached: the layout root opens MainActivity and the new button uses the entry intent from Util.
 * The data source is opened at the start of each update and closed at its end, so the fields only
 * hold usable objects during one onUpdate call.
 */
package de.torteria.adfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Balance Widget - showing infos about current balances
 */
public class BalanceWidget extends AppWidgetProvider {
	

	
	private MyDataSource mDataSource;
	private DateHelper mDateHelper;


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		mDataSource = new MyDataSource(context);
		mDataSource.open();	
		mDateHelper = new DateHelper(context);


        int[] allWidgetIds;
        ComponentName componentName;
		
		// Get all ids
        componentName = new ComponentName(context, BalanceWidget.class);
        // Ids are fetched for every instance of this provider instead of coming from the
        // appWidgetIds argument, so every placed widget is covered.
        allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int widgetId : allWidgetIds) {
		
			ArrayList<Category> categories = mDataSource.getAllCategorys(mDateHelper.getFirstOfMonthWithoutOffset());
			Saldo saldo = new Saldo();
			saldo.computeSaldo(mDataSource, mDateHelper, categories);

			NumberFormat format = Util.getCurrencyFormat(context);
		

            RemoteViews remoteViews;
            ComponentName watchWidget;
			
			/*
			 * TextViews
			 */
		
			// build widget
            remoteViews = new RemoteViews(context.getPackageName(), getLayout());
            // Updating by component name applies the same views to every instance of the widget,
            // so each loop pass rebuilds and pushes identical content.
            watchWidget = new ComponentName(context, BalanceWidget.class);
			
			// set text
			remoteViews.setTextViewText(R.id.textViewSum, format.format(saldo.getSaldoMonth()));
			remoteViews.setTextViewText(R.id.textViewCurrent, format.format(saldo.getSaldoToday()));
			remoteViews.setTextViewText(R.id.textViewExpense, format.format(saldo.getExpenseMonth()));
			remoteViews.setTextViewText(R.id.textViewIncome, format.format(saldo.getIncomeMonth()));
			
			
			/* 
			 * Buttons
			 */
			// New button
			PendingIntent pendingNewEntry = Util.getEntryPendingIntent(context);
			
			// Start button (start main)
			PendingIntent pendingMain = PendingIntent.getActivity(context, 0,(new Intent(context, MainActivity.class)), 0);
			
		// set pending intents
			remoteViews.setOnClickPendingIntent(R.id.LinearLayout01, pendingMain);
			remoteViews.setOnClickPendingIntent(R.id.buttonNew, pendingNewEntry);

			
			// Actually update widget
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
			
        }

		mDataSource.close();
		
	}

	public int getLayout() {
		return R.layout.widget;
	}
}
