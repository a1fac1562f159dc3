/*
 * Sums income and expenses over the non-deleted categories, both up to today and for the period
 * the data source covers, then adds the summed month-start balances of all accounts to get a
 * balance for today and for the month.
 */
package de.torteria.adfree;

import java.util.ArrayList;

public class Saldo {

    private double expenseMonth = 0.0;
    private double incomeMonth = 0.0;

    private double expenseToday = 0.0;
    private double incomeToday = 0.0;

    private double saldoMonth = 0.0;
    private double saldoToday = 0.0;

    public double getExpenseMonth() {
        return expenseMonth;
    }

    public double getIncomeMonth() {
        return incomeMonth;
    }

    public double getExpenseToday() {
        return expenseToday;
    }

    public double getIncomeToday() {
        return incomeToday;
    }

    public double getSaldoMonth() {
        return saldoMonth;
    }

    public double getSaldoToday() {
        return saldoToday;
    }

    /**
     * The totals are added to and never reset, so calling this twice on one instance counts
     * everything twice. Example: income 500, expenses 200 and a start balance of 1000 give a month
     * balance of 1300.
     */
    public void computeSaldo(MyDataSource dataSource, DateHelper dateHelper, ArrayList<Category> mCategories) {
        for (Category cat : mCategories) {

            if (cat.isDeleted()) continue;

            // Only an is-expense value of 1 counts as expense; any other value is treated as
            // income.
            if (cat.getIsExpense() == 1) {
                expenseToday += dataSource.getSumForCategoryUntilToday(cat.getUuid(), dateHelper);
                expenseMonth += dataSource.getSumForCategory(cat.getUuid(), dateHelper);
            }
            else {
                incomeToday += dataSource.getSumForCategoryUntilToday(cat.getUuid(), dateHelper);
                incomeMonth += dataSource.getSumForCategory(cat.getUuid(), dateHelper);
            }
        }

        double startSaldo = getStartSaldo(dataSource, dateHelper);

        saldoToday = incomeToday - expenseToday + startSaldo;
        saldoMonth = incomeMonth - expenseMonth + startSaldo;
    }

    /**
     * Accounts with no month-start row for the first of the month add nothing, so with no rows the
     * start balance is 0.
     */
    public static double getStartSaldo(MyDataSource dataSource, DateHelper dateHelper) {
        double startSaldo = 0;

        for (Account account: dataSource.getAllAccounts()){
            MonthStart obj = dataSource.getMonthStart(account.getUuid(), dateHelper.getFirstOfMonthWithoutOffset());
            if (obj != null) {
                startSaldo += obj.getBalance();
            }

        }
        return startSaldo;
    }
}
