/*
 * Runs the three-step setup: companies, then shops of the selected company, then trade points of
 * the selected shop. Each is fetched through the repository on the IO scheduler and handled on the
 * main thread. Each load first sets mCurrentVisible and shows a spinner, and registers its
 * subscription with addTask so cancelTasks can drop it on back or detach. Loaded lists and
 * selections are cached, so returnBack redraws the previous step without a new request. Choosing a
 * trade point saves all three selections and reports success.
 */
package com.lorletor.cashbox.ui.initial_setup;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.response_model.Company;
import com.lorletor.cashbox.data.response_model.CompanyList;
import com.lorletor.cashbox.data.response_model.Shop;
import com.lorletor.cashbox.data.response_model.ShopList;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

public class InitialSetupPresenter extends BasePresenter {
    private static final int COMPANY = 1;
    private static final int SHOP = 2;
    private static final int TRADE_POINT = 3;

    private static final String TAG = InitialSetupPresenter.class.getSimpleName();
    private ViewContract mViewContract;
    private InitialSetupRepo mRepo;

    private List<Company> mCompanies;
    private Company mSelectedCompany;
    private List<Shop> mShops;
    private Shop mSelectedShop;
    private List<TradePoint> mTradePoints;
    private TradePoint mSelectedTradePoint;
    /**
     * Set at the start of each load, before any result arrives, so pressing back during a load
     * leaves that step.
     */
    private int mCurrentVisible;

    public InitialSetupPresenter(RxSchedulers schedulers, InitialSetupRepo repo, ViewContract viewContract){
        super(schedulers);
        LogManager.printLog(TAG, "init");
        mRepo = repo;
        mViewContract = viewContract;
        mCompanies = new ArrayList<>();
        mShops = new ArrayList<>();
        mTradePoints = new ArrayList<>();
        mCurrentVisible = COMPANY;
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        cancelTasks();
    }

    /**
     * Each branch cancels pending loads first, so a late result cannot redraw the step being left.
     * The spinner is hidden, then the previous step is redrawn from cached data.
     */
    public void returnBack(){
        if(mCurrentVisible == COMPANY){
            cancelTasks();
            mViewContract.exit();
        }else if(mCurrentVisible == SHOP){
            cancelTasks();
            mViewContract.showShopLoading(false);
            mViewContract.showCompanyLoadingSuccess(mCompanies);
            mCurrentVisible = COMPANY;
        }else if(mCurrentVisible == TRADE_POINT){
            cancelTasks();
            mViewContract.showTradePointLoading(false);
            mViewContract.showShopLoadingSuccess(mSelectedCompany, mShops);
            mCurrentVisible = SHOP;
        }
    }

    public void selectCompany(Company company){
        // Stored before loadShops, which reads its id; a retry after a shop error reuses this
        // selection.
        mSelectedCompany = company;
        loadShops();
    }

    public void loadCompanies(){
        mCurrentVisible = COMPANY;
        mViewContract.showCompanyLoading(true);
        // addTask registers the subscription so cancelTasks in returnBack or onDetach disposes it.
        addTask(mRepo.getCompanies()
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<CompanyList>>() {
                    @Override
                    public void onSuccess(BaseResponse<CompanyList> response) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleCompanySuccessResult(response.data);
                    }
                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError");
                        e.printStackTrace();
                        handleCompanyError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    private void handleCompanySuccessResult(CompanyList result){
        // Clearing and refilling keeps the same list instance that returnBack hands back to the
        // view.
        mCompanies.clear();
        mCompanies.addAll(result.companyList);
        // Without a view contract the cache is still updated but nothing is drawn.
        if(mViewContract != null){
            mViewContract.showCompanyLoading(false);
            mViewContract.showCompanyLoadingSuccess(mCompanies);
        }
    }

    private void handleCompanyError(ApiError error){
        if(mViewContract != null){
            mViewContract.showCompanyLoading(false);
            mViewContract.showCompanyLoadingError(error);
        }
    }


    public void selectShop(Shop shop){
        mSelectedShop = shop;
        loadTradePoints();
    }

    public void loadShops(){
        mCurrentVisible = SHOP;
        mViewContract.showShopLoading(true);
        // Needs mSelectedCompany set by selectCompany.
        addTask(mRepo.getShops(mSelectedCompany.id)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<ShopList>>() {
                    @Override
                    public void onSuccess(BaseResponse<ShopList> response) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleShopSuccessResult(response.data);
                    }
                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError");
                        e.printStackTrace();
                        handleShopError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    private void handleShopSuccessResult(ShopList result){
        mShops.clear();
        mShops.addAll(result.shopList);
        if(mViewContract != null){
            mViewContract.showShopLoading(false);
            mViewContract.showShopLoadingSuccess(mSelectedCompany, mShops);
        }
    }

    private void handleShopError(ApiError error){
        if(mViewContract != null){
            mViewContract.showShopLoading(false);
            mViewContract.showShopLoadingError(error);
        }
    }


    /**
     * Saves company, shop and trade point in that order and makes no network request before
     * reporting success.
     */
    public void selectTradePoint(TradePoint tradePoint){
        mSelectedTradePoint = tradePoint;
        mRepo.saveCompany(mSelectedCompany);
        mRepo.saveShop(mSelectedShop);
        mRepo.saveTradePoint(mSelectedTradePoint);
        mViewContract.showSetupSuccess();
    }

    public void loadTradePoints(){
        mCurrentVisible = TRADE_POINT;
        mViewContract.showTradePointLoading(true);
        // Needs both the company and the shop already selected.
        addTask(mRepo.getTradePoints(mSelectedCompany.id, mSelectedShop.id)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<List<TradePoint>>>() {
                    @Override
                    public void onSuccess(BaseResponse<List<TradePoint>> response) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleTradePointSuccessResult(response.data);
                    }
                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError");
                        e.printStackTrace();
                        handleTradePointError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    /**
     * The trade point list arrives as the response data itself, not wrapped in a list object as
     * companies and shops are.
     */
    private void handleTradePointSuccessResult(List<TradePoint> result){
        mTradePoints.clear();
        mTradePoints.addAll(result);
        if(mViewContract != null){
            mViewContract.showTradePointLoading(false);
            mViewContract.showTradePointLoadingSuccess(mSelectedCompany, mSelectedShop, mTradePoints);
        }
    }

    private void handleTradePointError(ApiError error){
        if(mViewContract != null){
            mViewContract.showTradePointLoading(false);
            mViewContract.showTradePointLoadingError(error);
        }
    }

    /**
     * Implemented by the screen. Each step has a loading toggle, an error callback and a success
     * callback; success passes the loaded list along with the selections made so far.
     */
    public interface ViewContract {
        void showCompanyLoading(boolean isVisible);
        void showCompanyLoadingError(ApiError error);
        void showCompanyLoadingSuccess(List<Company> companies);


        void showShopLoading(boolean isVisible);
        void showShopLoadingError(ApiError error);
        void showShopLoadingSuccess(Company selectedCompany, List<Shop> shops);

        void showTradePointLoading(boolean isVisible);
        void showTradePointLoadingError(ApiError error);
        void showTradePointLoadingSuccess(Company company, Shop shop, List<TradePoint> tradePoints);

        void showSetupSuccess();
        void exit();
    }
}
