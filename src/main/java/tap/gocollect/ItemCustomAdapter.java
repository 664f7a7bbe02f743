/*
 * List adapter that renders product rows from an array of JSON objects and edits each object's
 * "quantity" field in place. getView inflates an Arabic or English row and fills in name,
 * description and price. It converts the price when currentCurrency and conversionRates are both
 * set and the currency codes differ, and it wires the plus, minus and row clicks. Clicks and
 * duplicateInvoiceWithItems report to the hosting context, which must be a
 * SendInvoiceNativeActivity. clearItems and duplicateInvoiceWithItems reset the quantities and
 * refill them from an earlier invoice's items.
 */
package tap.gocollect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCustomAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    /**
     * The same array backs the base ArrayAdapter and is mutated in place; these same objects are
     * handed to the activity in quantitiesUpdated.
     */
    private final JSONObject[] values;
    private final String currentLang;
    /**
     * Expected to hold Symbol, Code and DecimalDigits. When this or conversionRates is null, the
     * price text is never set and keeps the layout's value.
     */
    public JSONObject currentCurrency;
    /**
     * Each entry has a currency_code and a rates array of {currency_code, value}; value multiplies
     * a price into that target currency.
     */
    public JSONArray conversionRates;

    public ItemCustomAdapter (Context context, JSONObject[] values, String currentLang) {
        // The -1 resource id is never used, because getView always inflates its own layouts.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.currentLang = currentLang;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused: every call inflates a fresh row and loads both Typefaces from
        // assets again.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        if (currentLang.equalsIgnoreCase("ar")) {
            rowView = inflater.inflate(R.layout.item_ar_list_cell, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.item_en_list_cell, parent, false);
        }


        TextView nameTextView = rowView.findViewById(R.id.itemNameTextView);
        TextView descriptionTextView = rowView.findViewById(R.id.itemDescriptionTextView);
        TextView priceTextView = rowView.findViewById(R.id.itemPriceTextView);
        final TextView quantityTextView = rowView.findViewById(R.id.itemQuantityTextView);
        Button incrementButton = rowView.findViewById(R.id.itemIncrementButton);
        final Button decreementButton = rowView.findViewById(R.id.itemDecrementButton);
        ProgressBar loading = rowView.findViewById(R.id.loadingBarTwo);
        loading.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff0031"), android.graphics.PorterDuff.Mode.MULTIPLY);

        ImageView currencyImageView = rowView.findViewById(R.id.itemCurrencyImageView);
        final ImageView itemImageView = rowView.findViewById(R.id.itemImageView);

        // The Arabic-script fonts are applied whatever the current language is.
        Typeface fontLight = Typeface.createFromAsset(context.getAssets(), "fonts/neue-helvetica-arabic-45-light-arabic.ttf");
        Typeface fontMedium = Typeface.createFromAsset(context.getAssets(), "fonts/neue-helvetica-arabic-55-roman-arabic.ttf");

        nameTextView.setTypeface(fontMedium);
        descriptionTextView.setTypeface(fontLight);
        priceTextView.setTypeface(fontLight);
        quantityTextView.setTypeface(fontLight);

        final JSONObject entry = values[position];
        try {
            nameTextView.setText(entry.getString("product_name"));
            descriptionTextView.setText(entry.getString("product_description"));
            if (currentCurrency != null && conversionRates != null) {
                // Starts with the item's own price string behind the current symbol; this text
                // stays when no matching rate is found.
                priceTextView.setText(currentCurrency.getString("Symbol") + entry.getString("product_price"));

                // Convert the price into the current currency when it differs from the item's
                if (!currentCurrency.getString("Code").equals(entry.getString("currency_code"))) {
                    // Finds the rate entry for the item's currency, then the target for the
                    // current currency, and breaks out of both loops after the first match.
                    for (int i = 0; i < conversionRates.length(); i++) {
                        JSONObject obj = conversionRates.getJSONObject(i);
                        if (obj.getString("currency_code").equals(entry.getString("currency_code"))) {
                            for (int j = 0; j < obj.getJSONArray("rates").length(); j++) {
                                if (obj.getJSONArray("rates").getJSONObject(j).getString("currency_code").equals(currentCurrency.getString("Code"))) {
                                    double rate = obj.getJSONArray("rates").getJSONObject(j).getDouble("value");
                                    int decimals = currentCurrency.getInt("DecimalDigits");
                                    // Every character that is not a digit or a dot is stripped
                                    // before parsing, so "1,250.5" becomes 1250.5. With rate 0.5
                                    // and DecimalDigits 3, the product is 625.25; if round keeps
                                    // that value, its text "625.25" is padded below to "625.250".
                                    double price = Double.parseDouble(entry.getString("product_price").replaceAll("[^\\d.]", ""));
                                    String convertedPrice = "" +(price * rate);
                                    convertedPrice = "" + NetworkUtil.round(Double.parseDouble(convertedPrice), decimals);
                                    String[] parts = convertedPrice.split("\\.");
                                    String doubleStr = parts[0];
                                    String decimalStr = "";
                                    if (parts.length > 1) {
                                        decimalStr = parts[1];
                                    }
                                    // Padding restores trailing zeros that Double's text form
                                    // drops, so 12.5 with 2 decimals becomes "12.50". Longer
                                    // decimal parts are left as they are.
                                    while (decimalStr.length() < decimals) {
                                        decimalStr += "0";
                                    }
                                    convertedPrice = doubleStr + "." + decimalStr;
                                    convertedPrice = NetworkUtil.addComma(convertedPrice);
                                    priceTextView.setText(currentCurrency.getString("Symbol") + convertedPrice);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // The currency icon shows whenever the item's currency differs from the
                    // current one, even when no rate was found.
                    currencyImageView.setVisibility(View.VISIBLE);
                } else {
                    currencyImageView.setVisibility(View.INVISIBLE);
                }
            }
            quantityTextView.setText("" + entry.getInt("quantity"));
            // An alpha of 0.6 dims the minus button to show the quantity is at zero; the button is
            // not disabled.
            if (entry.getInt("quantity") > 0) {
                decreementButton.setAlpha(1.0f);
            } else {
                decreementButton.setAlpha(0.6f);
            }

            // The listeners go on the realItem views rather than on the buttons found above. entry
            // and values[position] are the same object, so each click reads the quantity the
            // previous click wrote.
            rowView.findViewById(R.id.realItemIncrementButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int q = entry.getInt("quantity");
                        q++;
                        quantityTextView.setText("" + q);
                        JSONObject obj = values[position];
                        obj.put("quantity", q);
                        // Plain clicks pass false for both flags; duplicateInvoiceWithItems is the
                        // caller here that passes true for the last one.
                        decreementButton.setAlpha(1.0f);
                        ((SendInvoiceNativeActivity) context).quantitiesUpdated(values, false, false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            rowView.findViewById(R.id.realItemDecrementButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int q = entry.getInt("quantity");
                        q--;
                        // Clamps at zero, so a tap at 0 still reports an update with an unchanged
                        // quantity.
                        if (q < 0) {
                            q = 0;
                        }
                        quantityTextView.setText("" + q);
                        JSONObject obj = values[position];
                        obj.put("quantity", q);

                        if (q == 0) {
                            decreementButton.setAlpha(0.6f);
                        }
                        ((SendInvoiceNativeActivity) context).quantitiesUpdated(values, false, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                // Shows the spinner while Glide loads product_image into the row. A missing
                // product_image key skips only the image and keeps the rest of the row.
                loading.setAlpha(1.0f);
                Glide.with(context).load(entry.getString("product_image")).into(itemImageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        rowView.setClickable(true);
        rowView.setFocusable(true);
        // Passes the row position to the activity; the cast throws ClassCastException if the
        // adapter was built with any other context.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SendInvoiceNativeActivity) context).itemClicked(position);
            }
        });

        return rowView;
    }

    /**
     * Sets every product's quantity to 0 in place, without calling the activity or notifying the
     * list.
     */
    public void clearItems() {
        for (int i = 0; i < values.length; i++) {
            try {
                values[i].put("quantity", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears all quantities, then copies each invoice item's quantity onto the product whose
     * product_id equals its itemID. Items with no match are skipped, and a later duplicate itemID
     * overwrites an earlier one. hasItems is true whenever items is non-empty, even if nothing
     * matched. A JSON error stops the loop and skips quantitiesUpdated, leaving the quantities
     * only partly filled.
     */
    public void duplicateInvoiceWithItems(JSONArray items) {
        try {
            clearItems();
            boolean hasItems = false;
            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);
                for (int j = 0; j < values.length; j++) {
                    if (values[j].getString("product_id").equals(obj.getString("itemID"))) {
                        values[j].put("quantity", obj.getInt("quantity"));
                        break;
                    }
                }
            }
            if (items.length() > 0) {
                hasItems = true;
            }
            ((SendInvoiceNativeActivity) context).quantitiesUpdated(values, hasItems, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from the array given to the constructor, so callers see the live quantity values.
     */
    @Override
    public JSONObject getItem(int position) {
        return this.values[position];
    }
}
