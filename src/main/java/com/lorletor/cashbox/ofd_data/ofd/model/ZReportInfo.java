/*
 * Holds Z-report data as raw strings and numbers and turns them into display values. Every money
 * getter divides its stored total by DELIMETER, so a stored 12345 reads as 123.45. Net and
 * "available" values subtract refunds from sales. Date and number getters return an empty string
 * for missing values instead of null. Numeric strings pass through Integer.parseInt, which drops
 * leading zeros. Open state and the 24-hour check depend only on openDate and closeDate.
 */
package com.lorletor.cashbox.ofd_data.ofd.model;

import org.joda.time.DateTime;

public class ZReportInfo
{
	public String number;
	public String count;
	public String version;
	public String type;
	public String terminalId;
	public String openDate;
	public String closeDate;
	public String firstReceiptSeq;
	public String lastReceiptSeq;

	public double totalSaleCash;
	public double totalSaleCard;
	public double totalSaleVAT;
	public double totalRefundCash;
	public double totalRefundCard;
	public double totalRefundVAT;
	public int totalSaleCount;
	public int totalRefundCount;

	public int unsentReceiptsCount;

	/**
	 * Divisor applied by every money getter; for example, 250 becomes 2.5.
	 */
	private static final int DELIMETER = 100;

	public double getTotal()
	{
		// Sales minus refunds over both card and cash. With sale card 5000, sale cash 3000, refund
		// card 0 and refund cash 1000, the result is 7000 / 100 = 70.0.
		return (totalSaleCard + totalSaleCash - totalRefundCard - totalRefundCash) / DELIMETER;
	}

	public double getTotalSale()
	{
		return (totalSaleCard + totalSaleCash) / DELIMETER;
	}

	public double getTotalRefund()
	{
		return (totalRefundCard + totalRefundCash) / DELIMETER;
	}

	public double getSaleCard()
	{
		return totalSaleCard / DELIMETER;
	}

	public double getSaleCash()
	{
		return totalSaleCash / DELIMETER;
	}

	public double getRefundCard()
	{
		return totalRefundCard / DELIMETER;
	}

	public double getRefundCash()
	{
		return totalRefundCash / DELIMETER;
	}

	public boolean isReportOpen()
	{
		// A report counts as open once it has an open date and as long as no close date is set.
		return openDate != null && closeDate == null;
	}

	public boolean is24HoursPastSinceOpen()
	{
		if (openDate == null)
		{
			return false;
		}

		// Trim drops surrounding whitespace, and the space becomes "T" so Joda's DateTime
		// constructor can parse the text as ISO-style date-time. Text it cannot parse makes the
		// constructor throw.
		long openDateInMillis = new DateTime(openDate.trim().replace(" ", "T")).getMillis();
		// 86400000 ms is 24 hours. The test is strictly greater than, so exactly 24 hours still
		// returns false.
		return DateTime.now().getMillis() - openDateInMillis > 86400000;
	}

	public int getReceiptCount()
	{
		int receiptCount = 0;
		// If either sequence string is null or empty, the count stays 0. Non-numeric text makes
		// parseInt throw NumberFormatException.
		if (firstReceiptSeq != null && !firstReceiptSeq.isEmpty() && lastReceiptSeq != null && !lastReceiptSeq.isEmpty())
		{
			int first = Integer.parseInt(firstReceiptSeq);
			int last = Integer.parseInt(lastReceiptSeq);
			// The difference becomes an inclusive count through the increment below, except when
			// first is 0. First 5 and last 9 give 5; first 0 and last 9 give 9.
			receiptCount = last - first;

			if (first != 0)
			{
				receiptCount++;
			}
		}

		return receiptCount;
	}

	public String getOpenDate()
	{
		if (openDate != null && openDate.length() >= 16)
		{
			// Dashes become dots and only the first 16 characters are kept. Null or shorter text
			// gives an empty string.
			return openDate.replace("-", ".").substring(0, 16);
		}

		return "";
	}

	/**
	 * Unlike getOpenDate, returns the stored text without reformatting or cutting; null becomes an
	 * empty string.
	 */
	public String getOpenDateForReportPrint()
	{
		if (openDate == null)
		{
			return "";
		}

		return openDate;
	}

	public String getCloseDate()
	{
		if (closeDate != null && closeDate.length() >= 16)
		{
			return closeDate.replace("-", ".").substring(0, 16);
		}

		return "";
	}

	/**
	 * Unlike getCloseDate, returns the stored text as is; null becomes an empty string.
	 */
	public String getCloseDateForReportPrint()
	{
		if (closeDate == null)
		{
			return "";
		}

		return closeDate;
	}

	/**
	 * Card sales minus card refunds, each already divided by DELIMETER.
	 */
	public double getAvailableCard()
	{
		return getSaleCard() - getRefundCard();
	}

	public double getAvailableCash()
	{
		return getSaleCash() - getRefundCash();
	}

	public double getAvailableVAT()
	{
		return getSaleVAT() - getRefundVAT();
	}

	public double getSaleVAT()
	{
		return totalSaleVAT / DELIMETER;
	}

	public double getRefundVAT()
	{
		return totalRefundVAT / DELIMETER;
	}

	/**
	 * Round-tripping through int drops leading zeros, so "0007" yields "7". Null or empty gives an
	 * empty string, and non-numeric text throws.
	 */
	public String getNumber()
	{
		if (number != null && !number.isEmpty())
		{
			return String.valueOf(Integer.parseInt(number));
		}

		return "";
	}

	public String getCount()
	{
		if (count != null && !count.isEmpty())
		{
			return String.valueOf(Integer.parseInt(count));
		}

		return "";
	}

	public int getRefundCount()
	{
		return totalRefundCount;
	}

	public String getLastReceiptSeq()
	{
		if (lastReceiptSeq != null && !lastReceiptSeq.isEmpty())
		{
			return String.valueOf(Integer.parseInt(lastReceiptSeq));
		}

		return "";
	}

	public String getFirstReceiptSeq()
	{
		if (firstReceiptSeq != null && !firstReceiptSeq.isEmpty())
		{
			return String.valueOf(Integer.parseInt(firstReceiptSeq));
		}

		return "";
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * For example, "41420001" becomes "AB0001". terminalId must be non-null with at least four hex
	 * digits at its start; otherwise substring or parseInt throws.
	 */
	public String getTerminalId()
	{
		// The first four hex digits encode two ASCII characters
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i = i + 2)
		{
			char ch = (char)Integer.parseInt(terminalId.substring(i, i + 2), 16);
			sb.append(ch);
		}

		sb.append(terminalId.substring(4));
		return sb.toString();
	}
}
