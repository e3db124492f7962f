/*
 * Runs on the UI thread after history pruning and refreshes the size label with the database's
 * current size, formatted through the fragment's clear-history string.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.util.FormatUtils;

final class ParentsBlockSettingsFragment$1$1$1 implements Runnable {
final 
ParentsBlockSettingsFragment$1$1 outer;
ParentsBlockSettingsFragment$1$1$1(ParentsBlockSettingsFragment$1$1 outer) {this.outer=outer;}

@Override
public final 
void 
run() 
{
outer.outer.textView.setText(outer.outer.fragment.formatText(new Object[]{
FormatUtils.formatByteSize(outer.outer.database.getDatabaseSize())}));}}
