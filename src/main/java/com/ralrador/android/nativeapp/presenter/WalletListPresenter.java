/*
 * Empty base class for SendCardPresenter; it declares no fields or methods.
 */
package com.ralrador.android.nativeapp.presenter;

public class WalletListPresenter {
}
