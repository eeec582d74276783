/*
 * Lays out and prints sale or refund receipts and shift (Z) reports on the device printer through
 * android.device.PrinterManager. Each print call checks the printer status, sets up a page, then
 * draws blocks top to bottom, passing one vertical pixel offset into each helper and taking the
 * advanced offset back. The page is then fed, printed and cleared, and the converted result goes
 * to the callback registered by init. Rows are aligned by padding with spaces to a fixed column
 * count per font size, while centred text is measured in pixels against a 384-pixel width.
 */
package com.lorletor.cashbox.printer.urovo;

import android.content.Context;
import android.device.DeviceManager;
import android.device.PrinterManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;

import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.printer.IPrinter;
import com.lorletor.cashbox.printer.IPrinterCallback;
import com.lorletor.cashbox.printer.PrinterStatus;
import com.lorletor.cashbox.printer.model.PaymentItem;
import com.lorletor.cashbox.printer.model.PrintData;
import com.lorletor.cashbox.printer.model.ProductItem;
import com.lorletor.cashbox.utils.CalculationUtils;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Each print request is handled entirely within the calling method: drawing, printing, clearing
 * the page and calling back all happen before it returns. One mPrinterManager page is reused from
 * call to call.
 */
public class UrovoPrinterManager implements IPrinter {

    private static final String TAG = "UrovoPrinterManager";

    /**
     * Максимальная ширина принтера в пикселах
     */
    private static final int MAX_WIDTH = 384;

    /**
     * Шрифт, который используется в принтере по умолчанию
     */
    private static final String DEFAULT_FONT = "/system/fonts/DroidSansMono.ttf";

    /**
     * Base font size, which getSymbolsCountByFontSize maps to 32 columns. Most receipt rows are
     * padded to that count, which over 384 pixels is 12 pixels per column.
     */
    private static final int DEFAULT_FONT_SIZE = 20;

    /**
     * Used for totals, VAT sums, payments and report headings. It is mapped to 27 columns.
     */
    private static final int LARGE_FONT_SIZE = 24;

    /**
     * Used only for the sale or refund title. It is mapped to 18 columns.
     */
    private static final int EXTRA_LARGE_FONT_SIZE = 35;

    /**
     * Ширина кода QR
     */
    private static final int QR_CODE_WIDTH = 120;


    /**
     * Context given to the constructor, which reads every label string from it once; release
     * clears it.
     */
    private Context mContext;

    /**
     * Receives print results. It is null until init is called and again after release, and in
     * those states successes and errors are not reported.
     */
    private IPrinterCallback mCallback;

    /**
     * Плейсхолдеры для текста
     */
    private String mFiscalBillNumberPlaceholder;

    private String mInternalBillNumberPlaceholder;

    /**
     * Its '@' is replaced with the bill number when a duplicate receipt is printed.
     */
    private String mBillNumberDuplicatePlaceholder;

    /**
     * For this and the other labels passed to printLeftAndRightText, any '@' is replaced by ':'
     * before printing.
     */
    private String mTaxOfficeNumberPlaceholder;

    private String mDateTimePlaceholder;

    private String mCashierNamePlaceholder;

    /**
     * Title drawn centred in EXTRA_LARGE_FONT_SIZE. mRefundReceiptText is chosen instead when
     * model.isRefund is set.
     */
    private String mSellReceiptText;

    private String mRefundReceiptText;

    /**
     * Left part of the total row, padded against the price text to 27 columns.
     */
    private String mTotalText;

    /**
     * Passed as-is to model.getPayments when the payment rows are built.
     */
    private String mReturnText;

    /**
     * '@' is replaced by the VAT rate, both in per-product rows and in the receipt's VAT summary.
     */
    private String mVatPlaceholder;

    /**
     * Heading printed centred above the fiscal rows.
     */
    private String mFiscalDataText;

    /**
     * Label for the device serial row in printFiscalData. Like the next three labels, it is cut
     * short when needed so the value beside it fits in 32 columns.
     */
    private String mTerminalSerialNumberText;

    private String mTerminalIdText;

    private String mReceiptNumberText;

    private String mFiscalSignText;

    /**
     * '@' is replaced by ':'. The row is printed only when the model has a report number.
     */
    private String mReportNumberPlaceholder;

    /**
     * '@' is replaced by the product's discount value, truncated to int.
     */
    private String mDiscountPlaceholder;



    /**
     * Quantity format with up to three decimals and no trailing zeros, so 2.5 prints as 2.5 and
     * 1.0 as 1.
     */
    private DecimalFormat mAmountFormatter;

    /**
     * Money format for receipts with up to two decimals, so 150.456 prints as 150.46 and 12.0 as
     * 12.
     */
    private DecimalFormat mPriceFormatter;

    /**
     * Device printer handle created in the constructor and closed in release. Every print call
     * shares it, setting up its page at the start and clearing it at the end.
     */
    private PrinterManager mPrinterManager;


    /**
     * Resolves all receipt labels once from string resources and builds the number formatters, so
     * print calls do no resource lookups. The printer handle is created here too, before init
     * supplies the callback.
     */
    public UrovoPrinterManager(Context context) {
        LogManager.printLog(TAG, "init");

        mContext = context;
        mFiscalBillNumberPlaceholder = context.getString(R.string.ofd_bill_number_placeholder);
        mInternalBillNumberPlaceholder = context.getString(R.string.ofd_internal_bill_number);
        mBillNumberDuplicatePlaceholder = context.getString(R.string.ofd_bill_number_duplicate_placeholder);
        mTaxOfficeNumberPlaceholder = context.getString(R.string.ofd_tax_number_placeholder);
        mDateTimePlaceholder = context.getString(R.string.ofd_date_time_placeholder);
        mCashierNamePlaceholder = context.getString(R.string.ofd_cashier_name_placeholder);
        mSellReceiptText = context.getString(R.string.ofd_cash_receipt);
        mRefundReceiptText = context.getString(R.string.ofd_refund_receipt);
        mTotalText = context.getString(R.string.ofd_total_receipt);
        mReturnText = context.getString(R.string.ofd_total_return);
        mVatPlaceholder = context.getString(R.string.ofd_vat_placeholder);
        mFiscalDataText = context.getString(R.string.ofd_fiscal_data);
        mTerminalSerialNumberText = context.getString(R.string.ofd_terminal_serial_number);
        mTerminalIdText = context.getString(R.string.ofd_terminal_id);
        mReceiptNumberText = context.getString(R.string.ofd_receipt_number);
        mFiscalSignText = context.getString(R.string.ofd_fiscal_sign);
        mReportNumberPlaceholder = context.getString(R.string.ofd_ofd_report_number);
        mDiscountPlaceholder = context.getString(R.string.ofd_placeholder_discount);


        // Explicit symbols keep output independent of the device locale, always using '.' as the
        // decimal separator.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        mAmountFormatter = new DecimalFormat("0.###", symbols);
        mPriceFormatter = new DecimalFormat("0.##", symbols);

        mPrinterManager = new PrinterManager();
    }

    @Override
    public void init(IPrinterCallback mCallback) {
        // Only stores the callback. A print call made before init still prints but reports
        // nothing.
        this.mCallback = mCallback;
    }

    /**
     * Освобождаем ресурсы принтера
     */
    @Override
    public void release() {
        // Closes the printer handle but leaves the field set. The callback and context are then
        // dropped, so later print calls report nothing.
        if (mPrinterManager != null) mPrinterManager.close();

        if (mCallback != null) mCallback = null;
        if (mContext != null) mContext = null;
    }

    /**
     * Проверяем статус принтера
     */
    @Override
    public int checkPrinterStatus() {
        // Returns the converted status. Both print methods require it to be 0 before they draw
        // anything.
        return getPrinterStatus();
    }

    /**
     * Запускаем печать чека
     */
    @Override
    public void printReceipt(PrintData model, String qrCode) {
        // Delegates directly, so printing runs synchronously within this call.
        printReceiptInternal(model, qrCode);
    }

    /**
     * Вызываем печать отчета
     */
    @Override
    public void printZReport(CompanyRequisite requisite, ZReportInfo reportModel) {
        printReport(requisite, reportModel);
    }

    /**
     * Получаем статус принтера в формате приложения
     */
    private int getPrinterStatus() {
        // Reads the raw status from the device on every call and maps it with PrinterStatus.
        // Callers treat 0 as ready and pass any other value to onPrintError.
        return PrinterStatus.convertUrovoStatusToAppStatus(mPrinterManager.getStatus());
    }

    /**
     * Метод для печати чека
     */
    private void printReceiptInternal(PrintData model, String qrCode) {
        // Проверяем статус принтера
        if (getPrinterStatus() != 0) {
            // The status is read a second time for the callback, so the code reported is whatever
            // the printer returns at that moment. Nothing is drawn or fed on this path.
            if (mCallback != null)
                mCallback.onPrintError(getPrinterStatus());

            return;
        }


        // Перед печатью нужно восстановить настройки принтера
        mPrinterManager.setupPage(-1, -1);

        // Печатаем название компании, если его нет – название магазина
        int yLeftPosition = 0;

        // Falls back to the shop name from cashReceiptSettings when the requisites or the company
        // name are missing. Html.fromHtml strips markup so only plain text is centred. Because
        // yLeftPosition is still 0 here, adding the returned position is the same as assigning it.
        if (model.companyRequisite != null && model.companyRequisite.companyName != null) {
            yLeftPosition = yLeftPosition + printMultiText(Html.fromHtml(model.companyRequisite.companyName).toString(), 30, DEFAULT_FONT_SIZE);
        } else {
            yLeftPosition = yLeftPosition + printMultiText(Html.fromHtml(model.cashReceiptSettings.shopName).toString(), 30, DEFAULT_FONT_SIZE);
        }

        // Печатаем юридический адрес
        if (model.companyRequisite != null && model.companyRequisite.juridicalAddress != null) {
            // Printed only when present. Each optional block passes 30 + y, which opens a 30-pixel
            // gap above it.
            String juridicalAddressString = Html.fromHtml(model.companyRequisite.juridicalAddress).toString();
            yLeftPosition = printMultiText(juridicalAddressString, 30 + yLeftPosition, DEFAULT_FONT_SIZE);
        }

        // Если это дубликат, печатаем номер дубликата чека
        if (model.isDuplicate) {
            // The bill number is inserted before the markup is stripped, so any tags in the
            // placeholder are removed along with the rest.
            String duplicate = Html.fromHtml(mBillNumberDuplicatePlaceholder.replace("@", model.billNumber)).toString();
            yLeftPosition = printMultiText(duplicate, 30 + yLeftPosition, DEFAULT_FONT_SIZE);
        }

        // Печатаем реквизиты и разделитель, если реквизиты есть
        if (!TextUtils.isEmpty(model.cashReceiptSettings.getRequisites())) {
            // Settings requisites are shown only when non-empty, and are then followed by their
            // own separator line.
            String requisites = Html.fromHtml(model.cashReceiptSettings.getRequisites()).toString();
            yLeftPosition = printMultiText(requisites, 30 + yLeftPosition, DEFAULT_FONT_SIZE);
            String separator = "________________________________";
            // drawTextEx returns the height it drew, so adding it moves y to just below the line.
            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                    0, 1, 1);
        }

        // Печатаем верхний текст, если он есть
        if (!TextUtils.isEmpty(model.cashReceiptSettings.getTopText())) {
            String topText = Html.fromHtml(model.cashReceiptSettings.getTopText()).toString();
            yLeftPosition = printMultiText(topText, 30 + yLeftPosition, DEFAULT_FONT_SIZE);
        }

        // Печатаем разделитель
        String separator = "________________________________";
        // This separator is drawn whether or not the optional blocks above were printed. The same
        // string is reused for every later separator.
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        // Печатаем ИНН
        yLeftPosition += 5;


        // ИНН или пустая строка, если его нет
        String inn = model.companyRequisite == null || model.companyRequisite.inn == null
                ? ""
                : model.companyRequisite.inn;

        // The label goes on the left and the INN on the right. A missing requisite or INN becomes
        // an empty string, because printLeftAndRightText needs a non-null value to measure its
        // length.
        yLeftPosition = printLeftAndRightText(mTaxOfficeNumberPlaceholder.replace("@", ":"), inn, yLeftPosition,
                DEFAULT_FONT_SIZE);


        // Печатаем дату продажи
        String dateTime = DateUtils.formatDateTimeForReceipt(model.billCloseDate);
        // billCloseDate is turned into text by DateUtils before being right-aligned.
        yLeftPosition = printLeftAndRightText(mDateTimePlaceholder.replace("@", ":"), dateTime,
                yLeftPosition, DEFAULT_FONT_SIZE);

        // Печатаем фискальный номер чека, если он есть в QR-коде
        if (qrCode != null &&
                !qrCode.isEmpty() && qrCode.contains("&r=")) {
            // Takes the text between '&r=' and the first following '&c=' in the QR string, so
            // '...&r=4021&c=...' yields 4021. The row is skipped when the QR code is null, empty
            // or has no '&r='.
            String fiscalNumber = qrCode.substring(qrCode.indexOf("&r=") + 3, qrCode.indexOf("&c="));

            yLeftPosition = printLeftAndRightText(mFiscalBillNumberPlaceholder.replace("@", ":"), fiscalNumber, yLeftPosition,
                    DEFAULT_FONT_SIZE);
        }

        // Печатаем имя кассира
        yLeftPosition = printLeftAndRightText(mCashierNamePlaceholder.replace("@", ":"), model.getCashierName(),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // Печатаем номер отчета продажи, если он имеется
        if (model.getReportNumber() != null) {
            // Printed only when getReportNumber is non-null. An empty string still prints the
            // label.
            yLeftPosition = printLeftAndRightText(mReportNumberPlaceholder.replace("@", ":"), model.getReportNumber(),
                    yLeftPosition, DEFAULT_FONT_SIZE);
        }

        // Печатаем номер продажи
        yLeftPosition = printLeftAndRightText(mInternalBillNumberPlaceholder.replace("@", ":"), model.billNumber,
                yLeftPosition, DEFAULT_FONT_SIZE);

        // Печатаем разделитель
        yLeftPosition += 20;
        // The separator gets a 20-pixel gap, added to y before it is drawn.
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);


        // Печатаем тип документа – продажа/возврат
        yLeftPosition += 20;
        // The title is centred in the largest font. printMultiText returns the absolute y, so the
        // result is assigned rather than added.
        yLeftPosition = printMultiText(model.isRefund ? mRefundReceiptText : mSellReceiptText, yLeftPosition, EXTRA_LARGE_FONT_SIZE);

        // Печатаем разделитель
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        // Находим максимальную ширину строки цены среди всех продуктов
        int maxProductTextWidth = 0;
        // First pass over the products finds the longest price-times-count string, so every
        // product row reserves the same right-hand width. For price 150.5 and count 2 the string
        // is '   150.5x2', which is 10 characters.
        for (ProductItem productItem : model.products) {
            String price = "   " + formatPrice(productItem.price) + "x" + formatAmount(productItem.count);
            if (price.length() > maxProductTextWidth) {
                maxProductTextWidth = price.length();
            }

        }


        // With 10 here, product names get 32 - 10 = 22 columns per line.
        int leftWidth = maxProductTextWidth;


        // Список продуктов
        for (ProductItem productItem : model.products) {
            // For each product: up to three name lines, then the VAT row, an optional discount row
            // and a 20-pixel gap. y is threaded through all of them.
            yLeftPosition = printProduct(productItem, yLeftPosition, getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - leftWidth);

            // Печатаем НДС
            yLeftPosition = printVAT((int) productItem.vat, yLeftPosition, CalculationUtils.calculateVAT(productItem.price, productItem.count, productItem.vat));

            // printDiscount prints nothing when the computed discount is exactly 0.
            yLeftPosition = printDiscount((int) productItem.discount, yLeftPosition, CalculationUtils.calculateDiscount(productItem.price, productItem.count, productItem.discount));

            // Дополнительный отступ после продукта
            yLeftPosition += 20;
        }

        // Печатаем разделитель
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        // One builder is reused for the total and for each VAT row, and its length is reset before
        // every row.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.setLength(0);

        // Печатаем итоговую цену
        String totalText = mTotalText;
        String priceText = formatPrice(model.getTotalPrice()) + " " + model.getDefaultCurrencySymbol();
        // Pads to the 27 columns of LARGE_FONT_SIZE. A 5-character label and an 8-character price
        // text leave 14 spaces between them. A negative count adds no spaces, and the row then
        // runs past the width.
        int totalSpace = getSymbolsCountByFontSize(LARGE_FONT_SIZE) - totalText.length() - priceText.length();

        strBuilder.append(totalText);
        for (int i = 0; i < totalSpace; i++) strBuilder.append(" ");
        strBuilder.append(priceText);

        // The 20-pixel offset applies only to where the row is drawn and is not added to
        // yLeftPosition. Only the returned height advances it.
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);


        strBuilder.setLength(0);

        // Печатаем НДС
        for (Integer vat : model.getVATs()) {
            strBuilder.setLength(0);
            String vatText = mVatPlaceholder.replace("@", String.valueOf(vat));
            String vatPriceText = formatPrice(model.calculateTotalVat(vat)) + " " + model.getDefaultCurrencySymbol();
            int vatSpace = getSymbolsCountByFontSize(LARGE_FONT_SIZE) - vatText.length() - vatPriceText.length();


            strBuilder.append(vatText);
            for (int i = 0; i < vatSpace; i++) strBuilder.append(" ");
            strBuilder.append(vatPriceText);

            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                    0, 1, 1);
        }

        // Печатаем оплату
        for (PaymentItem payment : model.getPayments(mReturnText)) {
            // Zero-amount payments are skipped, so unused payment types leave no row.
            if (payment.amount == 0) continue;
            yLeftPosition = printPayment(payment, yLeftPosition);
        }

        // Печатаем разделитель
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(separator, 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);
        // Gap before the footer. It comes on top of the 20-pixel draw offset used for the
        // separator above.
        yLeftPosition += 20;

        // Печатаем нижний текст, если он есть
        if (!TextUtils.isEmpty(model.cashReceiptSettings.getBottomText())) {
            // Optional footer text from settings, with markup stripped and centred.
            String bottomText = Html.fromHtml(model.cashReceiptSettings.getBottomText()).toString();
            yLeftPosition = printMultiText(bottomText, 30 + yLeftPosition, DEFAULT_FONT_SIZE);
        }

        // Отступ перед началом фискальных данных
        yLeftPosition += 30;

        // Печатаем фискальные данные, если они есть
        if (qrCode != null && !qrCode.isEmpty() && qrCode.contains("&r=")) {
            // The whole QR string is logged before it is parsed.
            LogManager.printLog(TAG, qrCode);
            // Fiscal values are parsed from the QR query string. The date lies between the first
            // 't=' and '&r=', the receipt number between '&r=' and '&c=', and the sign runs from
            // '&s=' to the end. For 't=X&r=Y&c=Z&s=W' these give X, Y and W.
            String fiscalDate = qrCode.substring(qrCode.indexOf("t=") + 2, qrCode.indexOf("&r="));
            // The serial number is read from the device, not from the QR code.
            String serialNumber = getDeviceSerialNumber();
            String receiptNumber = qrCode.substring(qrCode.indexOf("&r=") + 3, qrCode.indexOf("&c="));
            String fiscalSign = qrCode.substring(qrCode.indexOf("&s=") + 3);

            yLeftPosition = printFiscalData(fiscalDate, serialNumber, receiptNumber, fiscalSign, yLeftPosition);

        }

        // Печатаем QR-код
        if (qrCode != null && !qrCode.isEmpty()) {
            // The whole QR string is encoded into the code, drawn 30 pixels below y. The height it
            // returns advances y.
            int barCodeHeight = mPrinterManager.drawBarcode(qrCode, 56, 30 + yLeftPosition,
                    58, 8, QR_CODE_WIDTH, 0);

            yLeftPosition += barCodeHeight;
        }

        // Заключительные отступы бумаги
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);

        // Three blank LARGE lines always trail the receipt, each advancing y by its drawn height.
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);

        // When a QR code was printed, six more blank lines follow, nine in total.
        if (qrCode != null && !qrCode.isEmpty()) {
            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                    0, 1, 1);

            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                    0, 1, 1);

            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                    0, 1, 1);

            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                    0, 1, 1);

            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                    0, 1, 1);

            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                    0, 1, 1);
        }

        // The final paper feed is 100 with a QR code and 50 without.
        int paperFeed = qrCode != null && !qrCode.isEmpty() ? 100 : 50;
        mPrinterManager.paperFeed(paperFeed);
        // The page prints only after everything has been drawn, and is then cleared so the next
        // call starts empty. Success is decided by this result code, not by a fresh status read.
        int result = mPrinterManager.printPage(0);

        // Очищаем страницу
        mPrinterManager.clearPage();


        // Сообщаем результат печати
        if (mCallback != null) {

            // The print result goes through the same converter as the status check. 0 calls
            // onSuccessfulPrint, and any other value calls onPrintError.
            int status = PrinterStatus.convertUrovoStatusToAppStatus(result);

            if (status == 0)
                mCallback.onSuccessfulPrint();
            else mCallback.onPrintError(status);
        }
    }

    /**
     * Метод для печати Z-отчета
     */
    private void printReport(CompanyRequisite companyRequisite, ZReportInfo reportModel) {
        // Проверяем статус принтера
        if (getPrinterStatus() != 0) {
            // Same early exit as for receipts: nothing is drawn when the printer is not ready.
            if (mCallback != null)
                mCallback.onPrintError(getPrinterStatus());

            return;
        }

        // Перед печатью нужно восстановить настройки принтера
        mPrinterManager.setupPage(-1, -1);

        // Название компании
        int yLeftPosition = 0;
        // Unlike the receipt header, the requisite fields are used directly, with no HTML
        // stripping and no shop-name fallback. The layout starts at y 0, and the name is printed
        // in LARGE_FONT_SIZE.
        yLeftPosition += printMultiText(companyRequisite.companyName, yLeftPosition,
                LARGE_FONT_SIZE);

        // Юридический адрес
        yLeftPosition = printMultiText(companyRequisite.juridicalAddress, yLeftPosition,
                DEFAULT_FONT_SIZE);

        // Печатаем черточку
        String separator = "________________________________";
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        // Отступ перед началом
        yLeftPosition += 15;

        // Печатаем ИНН
        yLeftPosition = printMultiText(companyRequisite.inn, yLeftPosition, DEFAULT_FONT_SIZE);

        // ИД ТЕРМИНАЛА
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        // Each report section repeats one pattern: a separator, a 5-pixel gap, the heading in
        // LARGE_FONT_SIZE with an empty value, then the value right-aligned in DEFAULT_FONT_SIZE.
        yLeftPosition += 5;
        // With an empty value the heading is padded with trailing spaces. 'ИД ТЕРМИНАЛА' plus the
        // helper's three spaces is 15 characters, leaving 27 - 15 = 12 spaces.
        yLeftPosition = printLeftAndRightText("ИД ТЕРМИНАЛА", "", yLeftPosition, LARGE_FONT_SIZE);
        // With an empty label the helper still adds three spaces. A 10-character terminal ID
        // therefore gets 32 - 3 - 10 = 19 spaces and ends at the right edge.
        yLeftPosition = printLeftAndRightText("", reportModel.getTerminalId(), yLeftPosition, DEFAULT_FONT_SIZE);

        // ВРЕМЯ ОТКРЫТИЯ
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ВРЕМЯ ОТКРЫТИЯ", "", yLeftPosition, LARGE_FONT_SIZE);
        yLeftPosition = printLeftAndRightText("", reportModel.getOpenDateForReportPrint(),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // ВРЕМЯ ЗАКРЫТИЯ
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ВРЕМЯ ЗАКРЫТИЯ", "", yLeftPosition, LARGE_FONT_SIZE);
        yLeftPosition = printLeftAndRightText("", reportModel.getCloseDateForReportPrint(),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // НОМЕР
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("НОМЕР", "", yLeftPosition, LARGE_FONT_SIZE);
        yLeftPosition = printLeftAndRightText("", reportModel.getNumber(), yLeftPosition,
                DEFAULT_FONT_SIZE);

        // КОЛ-ВО
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("КОЛ-ВО", "", yLeftPosition, LARGE_FONT_SIZE);
        yLeftPosition = printLeftAndRightText("", reportModel.getCount(), yLeftPosition,
                DEFAULT_FONT_SIZE);

        // ИТОГО ЧЕКОВ
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ИТОГО ЧЕКОВ", "", yLeftPosition, LARGE_FONT_SIZE);

        // Количество чеков
        yLeftPosition = printLeftAndRightText("", String.valueOf(reportModel.getReceiptCount()),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // Линия
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);

        yLeftPosition += 5;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        // Report amounts always show two decimals and group thousands with a space, so 1234567.5
        // prints as '1 234 567.50'. Receipts use mPriceFormatter instead, which drops trailing
        // zeros.
        DecimalFormat formatter = new DecimalFormat("#,##0.00", symbols);

        // ИТОГО КАРТЫ
        yLeftPosition = printLeftAndRightText("ИТОГО КАРТЫ", "", yLeftPosition,
                LARGE_FONT_SIZE);
        // The card, cash, VAT and refund sums all go through this formatter.
        yLeftPosition = printLeftAndRightText("", formatter.format(reportModel.getSaleCard()),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // ИТОГО НАЛИЧНЫЕ
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ИТОГО НАЛИЧНЫЕ", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // Печатаем наличные
        yLeftPosition = printLeftAndRightText("", formatter.format(reportModel.getSaleCash()),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // ИТОГО НДС
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ИТОГО НДС", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // Печатаем НДС
        yLeftPosition = printLeftAndRightText("", formatter.format(reportModel.getSaleVAT()),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // ИТОГО ВОЗВРАТОВ
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ИТОГО ВОЗВРАТОВ", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // Печатаем количество возвратов
        yLeftPosition = printLeftAndRightText("", String.valueOf(reportModel.getRefundCount()),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // Печатаем ИТОГО Возврат Наличные
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ИТОГО ВОЗВРАТА НАЛИЧНЫЕ", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // Печатаем Возврат Наличные
        yLeftPosition = printLeftAndRightText("", formatter.format(reportModel.getRefundCash()),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // ИТОГО ВОЗВРАТА КАРТЫ
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ИТОГО ВОЗВРАТА КАРТЫ", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // Сумма возврата по картам
        yLeftPosition = printLeftAndRightText("", formatter.format(reportModel.getRefundCard()),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // ИТОГО ВОЗВРАТА НДС
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("ИТОГО ВОЗВРАТА НДС", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // НДС возврата
        yLeftPosition = printLeftAndRightText("", formatter.format(reportModel.getRefundVAT()),
                yLeftPosition, DEFAULT_FONT_SIZE);


        // LastReceiptSeq
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("LastReceiptSeq", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // Печатаем Last receipt seq
        yLeftPosition = printLeftAndRightText("", reportModel.getLastReceiptSeq(),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // FirstReceiptSeq
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("FirstReceiptSeq", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // Печатаем FirstReceiptSeq
        yLeftPosition = printLeftAndRightText("", reportModel.getFirstReceiptSeq(),
                yLeftPosition, DEFAULT_FONT_SIZE);

        // AppletVersion
        yLeftPosition += mPrinterManager.drawTextEx(separator, 0, yLeftPosition, -1, -1,
                DEFAULT_FONT, DEFAULT_FONT_SIZE, 0, 1, 1);
        yLeftPosition += 5;
        yLeftPosition = printLeftAndRightText("AppletVersion", "", yLeftPosition,
                LARGE_FONT_SIZE);

        // Печатаем версию апплета
        yLeftPosition = printLeftAndRightText("", reportModel.getVersion(),
                yLeftPosition, DEFAULT_FONT_SIZE);


        // Заключительные отступы бумаги
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);

        // Four blank lines in total close the report.
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx("\n", 0, yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);

        // Feeds by the whole drawn height in y rather than by a fixed amount as receipts do, so a
        // longer report feeds further.
        mPrinterManager.paperFeed(yLeftPosition);
        // Printed, cleared and reported exactly as at the end of a receipt.
        int result = mPrinterManager.printPage(0);

        // Очищаем страницу
        mPrinterManager.clearPage();


        // Сообщаем результат печати
        if (mCallback != null) {

            int status = PrinterStatus.convertUrovoStatusToAppStatus(result);

            if (status == 0)
                mCallback.onSuccessfulPrint();
            else mCallback.onPrintError(status);
        }
    }

    /**
     * Печатаем многострочный текст по центру с переносом по ширине бумаги
     *
     * @return позиция по вертикали после печати
     */
    private int printMultiText(String text, int textLeft, int fontSize) {
        // Trims the text, then centres it in one draw if its measured width fits in 384 pixels.
        // Otherwise it splits the text into centred segments by width and at '\n' and '\r'.
        // textLeft holds the vertical position, and the method returns the y reached after
        // drawing.
        String value = text.trim();
        // Widths are measured with an Android Paint set to the monospace typeface at the same
        // size, while drawing uses DEFAULT_FONT on the device.
        Paint paint = getPaint(fontSize);

        float total_add = paint.measureText(value);
        // Only the '\n' branch uses this height. The other branches advance by what drawTextEx
        // returns.
        int fontHeight = getFontHeight(paint);
        if (total_add <= MAX_WIDTH) {
            // Centring offset: text 200 pixels wide starts at (384 - 200) / 2 = 92. In this
            // single-draw path, any '\n' in the text is not split.
            int xPos = ((int) (MAX_WIDTH - total_add) / 2);
            textLeft += mPrinterManager.drawTextEx(value, xPos, textLeft, MAX_WIDTH, -1, DEFAULT_FONT, fontSize,
                    0, 1, 0);
        } else {
            try {
                // cellSum is the pixel width of the current segment, subLength its character
                // count, and index the position in chArr where it starts.
                float cellSum = 0;
                int subLength = 0;
                char[] chArr = value.toCharArray();
                int length = chArr.length;
                int index = 0;

                for (int i = 0; i < length; i++) {
                    // Each character is measured on its own and added before any break test, break
                    // characters included.
                    cellSum += paint.measureText(chArr, i, 1);
                    subLength++;
                    if (chArr[i] == '\n') {
                        // Печатаем накопленную часть без символа перевода строки
                        String sub = new String(chArr, index, subLength - 1);
                        // The newline's width is subtracted so the segment is centred on its
                        // visible characters only.
                        int xPos = ((int) (MAX_WIDTH - (cellSum - paint.measureText(chArr, i, 1))) / 2);
                        mPrinterManager.drawTextEx(sub, xPos, textLeft, MAX_WIDTH, -1, DEFAULT_FONT,
                                fontSize, 0, 1, 0);
                        // index moves past the newline because subLength still counts it.
                        index += subLength;
                        subLength = 0;
                        cellSum = 0;
                        // Moves down by one font height. In this branch the value drawTextEx
                        // returns is ignored.
                        textLeft += fontHeight;
                        continue;
                    } else if (chArr[i] == '\r') {
                        // Печатаем накопленную часть без смещения по вертикали
                        String sub = new String(chArr, index, subLength);
                        index += subLength;
                        int xPos = ((int) (MAX_WIDTH - cellSum) / 2);
                        subLength = 0;
                        cellSum = 0;
                        mPrinterManager.drawTextEx(sub, xPos, textLeft, MAX_WIDTH, -1, DEFAULT_FONT,
                                fontSize, 0, 1, 0);
                        continue;
                    }
                    // Width of the next character, or 0 on the last one. It is used to break
                    // before the line would overflow.
                    float add = 0;
                    if (i + 1 < length) {
                        add = paint.measureText(chArr, i + 1, 1);
                    }
                    // Breaks when adding the next character would reach 384 pixels. If every
                    // character measured 12 pixels, cellSum after 31 characters is 372 and 372 +
                    // 12 = 384 triggers the break, so each wrapped line holds 31 characters.
                    if (cellSum + add >= MAX_WIDTH) {
                        String sub = new String(chArr, index, subLength);
                        index += subLength;
                        int xPos = ((int) (MAX_WIDTH - cellSum) / 2);
                        subLength = 0;
                        cellSum = 0;

                        textLeft += mPrinterManager.drawTextEx(sub, xPos, textLeft, MAX_WIDTH, -1, DEFAULT_FONT,
                                fontSize, 0, 1, 0);
                    } else if (i + 1 == length) {
                        String sub = new String(chArr, index, subLength);
                        int xPos = ((int) (MAX_WIDTH - cellSum) / 2);
                        subLength = 0;
                        cellSum = 0;

                        textLeft += mPrinterManager.drawTextEx(sub, xPos, textLeft, MAX_WIDTH, -1, DEFAULT_FONT,
                                fontSize, 0, 1, 0);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // An out-of-range substring stops the remaining segments. The stack trace is
                // printed and the y reached so far is returned.
                e.printStackTrace();
            }
        }

        return textLeft;
    }

    /**
     * Печатаем товар: название, цену с количеством и сумму
     *
     * @param visibleLetterMaxCount сколько символов названия помещается в одну строку
     * @return позиция по вертикали после печати
     */
    private int printProduct(ProductItem productItem, int yLeftPosition, int visibleLetterMaxCount) {
        // Lays out a product in up to three 32-column lines: a name part with price-times-count, a
        // name part with the line total, then a third name part if the name is longer than two
        // widths. Name parts are fixed-width slices of visibleLetterMaxCount characters.
        StringBuilder strBuilder = new StringBuilder();
        String price = "   " + formatPrice(productItem.price) + "x" + formatAmount(productItem.count);
        String total = "   " + formatPrice(productItem.total);

        String productName = productItem.name;

        // Первая линия
        // Печатаем имя
        String productNameText = productName.length() > visibleLetterMaxCount ? productName.substring(0, visibleLetterMaxCount) : productName;
        strBuilder.append(productNameText.trim());
        // Padding is computed from the trimmed slice, so spaces at the ends of the slice do not
        // push the price out of alignment.
        int productSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - price.length() - productNameText.trim().length();
        for (int i = 0; i < productSpace; i++) strBuilder.append(" ");
        strBuilder.append(price);

        // Печатаем все содержимое
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        // Вторая линия
        strBuilder.setLength(0);

        // Second slice: the next visibleLetterMaxCount characters, the rest of a shorter name, or
        // empty. When empty, the line shows only the total.
        String nameText = productName.length() > visibleLetterMaxCount * 2 ? productName.substring(visibleLetterMaxCount, visibleLetterMaxCount * 2) :
                productName.length() > visibleLetterMaxCount ? productName.substring(visibleLetterMaxCount) : "";
        strBuilder.append(nameText.trim());
        // The total is right-aligned by the same rule. '   301' is 6 characters, leaving 26
        // columns for the name part.
        int productNameTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - nameText.trim().length() - total.length();
        for (int i = 0; i < productNameTextSpace; i++) strBuilder.append(" ");
        strBuilder.append(total);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        // A third line is drawn only for names longer than two widths. Anything beyond three
        // widths is not printed.
        if (productName.length() > visibleLetterMaxCount + visibleLetterMaxCount) {

            // Третья линия

            strBuilder.setLength(0);

            nameText = productName.length() > visibleLetterMaxCount * 3
                    ? productName.substring(visibleLetterMaxCount + visibleLetterMaxCount, visibleLetterMaxCount * 3) :
                    productName.substring(visibleLetterMaxCount + visibleLetterMaxCount);
            strBuilder.append(nameText.trim());

            // The third line carries no amount, only the name slice.
            yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                    0, 1, 1);
        }

        return yLeftPosition;
    }

    /**
     * Печатаем НДС
     *
     * @return позиция по вертикали после печати
     */
    private int printVAT(int vat, int yLeftPosition, double vatPrice) {
        // Formats the VAT row like a product line, with the placeholder and rate on the left and
        // the amount right-aligned to 32 columns.
        StringBuilder strBuilder = new StringBuilder();
        String price = "   " + formatPrice(vatPrice);
        String itemName = mVatPlaceholder.replace("@", String.valueOf(vat));


        // Обрезаем название, чтобы в строку поместилась сумма
        int firstPartSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - price.length();
        // The label is cut to the columns left after the amount, so the amount always fits. A
        // 6-character amount leaves 26 columns.
        String productNameText = itemName.length() > firstPartSpace ? itemName.substring(0, firstPartSpace) : itemName;
        strBuilder.append(productNameText.trim());
        int productSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - productNameText.trim().length() - price.length();
        for (int index = 0; index < productSpace; index++) strBuilder.append(" ");
        strBuilder.append(price);


        // Печатаем все содержимое
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        return yLeftPosition;
    }

    /**
     * Same layout as printVAT but with the discount placeholder. The third parameter is the
     * discount amount computed by the caller.
     */
    private int printDiscount(int discount, int yLeftPosition, double vatPrice) {
        // A zero discount leaves y unchanged and prints nothing.
        if (vatPrice == 0) {
            return yLeftPosition;
        }
        StringBuilder strBuilder = new StringBuilder();
        String price = "   " + formatPrice(vatPrice);
        String itemName = mDiscountPlaceholder.replace("@", String.valueOf(discount));


        // Обрезаем название, чтобы в строку поместилась сумма
        int firstPartSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - price.length();
        String productNameText = itemName.length() > firstPartSpace ? itemName.substring(0, firstPartSpace) : itemName;
        strBuilder.append(productNameText.trim());
        int productSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - productNameText.trim().length() - price.length();
        for (int index = 0; index < productSpace; index++) strBuilder.append(" ");
        strBuilder.append(price);


        // Печатаем все содержимое
        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        return yLeftPosition;
    }

    /**
     * Печатаем платеж
     *
     * @return позиция по вертикали после печати
     */
    private int printPayment(PaymentItem payment, int yLeftPosition) {
        // Payment rows use LARGE_FONT_SIZE, so the name and the amount with its currency symbol
        // share 27 columns.
        StringBuilder strBuilder = new StringBuilder();
        String price = "   " + formatPrice(payment.amount) + " " + payment.currencySymbol;

        // Обрезаем название платежа, чтобы в строку поместилась сумма
        String paymentName = payment.paymentAltName;
        int totalPartSpace = getSymbolsCountByFontSize(LARGE_FONT_SIZE) - price.length();
        // A long payment name is cut so the amount itself never is. With a 10-character amount
        // text the name keeps at most 17 characters.
        paymentName = paymentName.length() > totalPartSpace ? paymentName.substring(0, totalPartSpace) : paymentName;

        // Название платежа слева
        strBuilder.append(paymentName.trim());

        // Сумма справа
        int paymentAltSpace = getSymbolsCountByFontSize(LARGE_FONT_SIZE) - paymentName.trim().length() - price.length();
        for (int index = 0; index < paymentAltSpace; index++)
            strBuilder.append(" ");
        strBuilder.append(price);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, LARGE_FONT_SIZE,
                0, 1, 1);


        return yLeftPosition;
    }

    /**
     * Печатаем фискальные данные
     *
     * @return позиция по вертикали после печати
     */
    private int printFiscalData(String fiscalNumber, String fiscalSerialNumber, String fiscalTerminalId,
                                String fiscalFiscalSign, int yLeftPosition) {
        // Данные фискала
        yLeftPosition = printMultiText(mFiscalDataText, yLeftPosition, LARGE_FONT_SIZE);

        // В случае пустого серийного номера выводим его пустым
        StringBuilder strBuilder = new StringBuilder();
        // Rows are built from the arguments in this order: the second beside
        // mTerminalSerialNumberText, the first beside mTerminalIdText, the third beside
        // mReceiptNumberText and the fourth beside mFiscalSignText. Each value gets two leading
        // spaces, and the label is cut to whatever remains of 32 columns.
        String fiscalDateTime = fiscalNumber;
        String terminalSerialNumber = mTerminalSerialNumberText;
        // A null serial prints the label alone, with an empty right part.
        String fiscalText = fiscalSerialNumber == null ? "" : "  " + fiscalSerialNumber;
        // A 14-character serial becomes 16 characters with its prefix, leaving 16 columns for the
        // label.
        int leftTerminalTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - fiscalText.length();
        terminalSerialNumber =
                terminalSerialNumber.length() > leftTerminalTextSpace ? terminalSerialNumber.substring(0, leftTerminalTextSpace) : terminalSerialNumber;
        strBuilder.append(terminalSerialNumber.trim());
        int fiscalTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - terminalSerialNumber.trim().length() - fiscalText.length();
        for (int i = 0; i < fiscalTextSpace; i++)
            strBuilder.append(" ");
        strBuilder.append(fiscalText);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);
        // Fixed 5-pixel gaps separate the four rows.
        yLeftPosition += 5;

        // ID терминала
        strBuilder.setLength(0);
        String terminalId = mTerminalIdText;
        fiscalText = "  " + fiscalDateTime;
        fiscalTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - fiscalText.length();

        terminalId = terminalId.length() > fiscalTextSpace
                ? terminalId.substring(0, fiscalTextSpace)
                : terminalId;

        strBuilder.append(terminalId.trim());
        fiscalTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - terminalId.trim().length() - fiscalText.length();
        for (int i = 0; i < fiscalTextSpace; i++)
            strBuilder.append(" ");
        strBuilder.append(fiscalText);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        yLeftPosition += 5;

        // Номер чека
        strBuilder.setLength(0);
        String receiptNumber = mReceiptNumberText;
        fiscalText = "  " + fiscalTerminalId;
        fiscalTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - fiscalText.length();
        receiptNumber = receiptNumber.length() > fiscalTextSpace
                ? receiptNumber.substring(0, fiscalTextSpace)
                : receiptNumber;
        strBuilder.append(receiptNumber.trim());
        fiscalTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - receiptNumber.trim().length() - fiscalText.length();
        for (int i = 0; i < fiscalTextSpace; i++)
            strBuilder.append(" ");
        strBuilder.append(fiscalText);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        yLeftPosition += 5;


        // Фискальный знак
        strBuilder.setLength(0);
        String fiscalSign = mFiscalSignText;
        fiscalText = "  " + fiscalFiscalSign;
        fiscalTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - fiscalText.length();
        fiscalSign = fiscalSign.length() > fiscalTextSpace ? fiscalSign.substring(0, fiscalTextSpace) : fiscalSign;
        strBuilder.append(fiscalSign.trim());
        fiscalTextSpace = getSymbolsCountByFontSize(DEFAULT_FONT_SIZE) - fiscalSign.trim().length() - fiscalText.length();
        for (int i = 0; i < fiscalTextSpace; i++)
            strBuilder.append(" ");
        strBuilder.append(fiscalText);

        yLeftPosition = yLeftPosition + mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, DEFAULT_FONT_SIZE,
                0, 1, 1);

        // 40 pixels of space follow the block, before the QR code.
        yLeftPosition += 40;

        return yLeftPosition;
    }

    /**
     * Печатаем текст с выравниванием по левому и правому краю
     *
     * @return позиция по вертикали после печати
     */
    private int printLeftAndRightText(String label, String value, int yLeftPosition, int fontSize) {
        // Builds one row from a label and a value pushed to the right edge of the column count for
        // fontSize. Three spaces are appended to the label first, so even an empty label takes
        // three columns.
        StringBuilder strBuilder = new StringBuilder();

        label += "   ";
        strBuilder.append(label);

        // Заполняем пробелами промежуток между частями
        int historyTextSpace = getSymbolsCountByFontSize(fontSize) - label.length() - value.length();
        // For the label 'No:' the row starts with 6 characters, so a 4-character value gets 32 - 6
        // - 4 = 22 spaces. If label and value together exceed the width, the loop adds none and
        // the row is longer than the line.
        for (int i = 0; i < historyTextSpace; i++)
            strBuilder.append(" ");
        strBuilder.append(value);


        // Печатаем
        yLeftPosition += mPrinterManager.drawTextEx(strBuilder.toString(), 0, 20 + yLeftPosition, -1, -1, DEFAULT_FONT, fontSize,
                0, 1, 1);
        // Every row drawn by this helper is followed by a 5-pixel gap.
        yLeftPosition += 5;

        return yLeftPosition;
    }


    /**
     * Высота строки для заданного Paint
     */
    private int getFontHeight(Paint p) {
        float line_height = 0;
        Paint.FontMetrics fm = null;
        fm = p.getFontMetrics();
        // Ascent is negative in FontMetrics, so descent - ascent is the full line height, rounded
        // up. For example, ascent -18.6 and descent 4.9 give 24.
        line_height = (float) Math.ceil(fm.descent - fm.ascent);
        return (int) line_height;
    }

    /**
     * Получаем новый Paint для измерения текста
     */
    private Paint getPaint(int fontSize) {
        // A fresh Paint is built on each call. It is only used for measuring in printMultiText and
        // is never handed to the printer.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.reset();
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setFakeBoldText(false);
        paint.setTypeface(Typeface.MONOSPACE);

        return paint;
    }

    /**
     * Форматируем количество товара
     */
    private String formatAmount(double amount) {
        return mAmountFormatter.format(amount);
    }

    /**
     * Форматируем цену
     */
    private String formatPrice(double price) {
        return mPriceFormatter.format(price);
    }


    /**
     * Серийный номер устройства
     */
    private String getDeviceSerialNumber() {
        // A new DeviceManager is created on each call. The ID it returns is printed as the
        // terminal serial number.
        return new DeviceManager().getDeviceId();
    }

    /**
     * Количество символов, которое помещается в строку при заданном размере шрифта
     */
    private int getSymbolsCountByFontSize(int fontSize) {
        // Column counts are fixed per size rather than measured. Any size other than the three
        // constants falls back to 32.
        if (fontSize == DEFAULT_FONT_SIZE) return 32;
        if (fontSize == EXTRA_LARGE_FONT_SIZE) return 18;
        if (fontSize == LARGE_FONT_SIZE) return 27;
        return 32;
    }

}
