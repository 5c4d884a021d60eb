/*
 * Three stages of product information: not started, downloading, ready.
 */
package com.android.Game11Bits;

enum ProductInfoState
{
	NONE,
	DOWNLOADING,
	READY
}
