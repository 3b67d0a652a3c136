/*
 * List adapter for store products, one row per Product, which pairs an SKU with its details and
 * whether it is for sale, owned or included. Each row keeps a ViewHolder in its tag; binding sets
 * the title, the price or a status text, clickability, extra outer padding on the first and last
 * rows, and separators between rows. Tapping a clickable row passes its Product to the
 * OperationListener given at construction. Until updateProducts supplies a list, the adapter
 * reports no rows.
 */
package com.gardeza.iap.iap;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardeza.iap.R;
import com.gardeza.iap.iap.utils.SkuDetails;

import java.util.List;

class ProductsAdapter extends BaseAdapter {

    interface OperationListener {

        void onClick(ProductsAdapter.Product product);
    }

    private List<ProductsAdapter.Product> products;
    private ProductsAdapter.OperationListener listener;
    private LayoutInflater inflater;
    /**
     * Pixel size of list_extra_padding, used as top padding on the first row and bottom padding on
     * the last.
     */
    private int extraPadding;
    private boolean showSeparators;
    /**
     * SKU whose row title is drawn bold; rows are matched with equals against it, so null makes no
     * row bold.
     */
    private String highlight;

    ProductsAdapter(ProductsAdapter.OperationListener listener, Context context, boolean showSeparators, String highlight) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.extraPadding = (int)context.getResources().getDimension(R.dimen.list_extra_padding);
        this.showSeparators = showSeparators;
        this.highlight = highlight;
    }

    /**
     * Keeps the given list reference as is and asks the list view to redraw every row.
     */
    void updateProducts(List<ProductsAdapter.Product> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public ProductsAdapter.Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductsAdapter.ViewHolder holder;
        // A new row gets a holder that stores itself in the view's tag; a recycled row gets that
        // holder back from the tag.
        if (convertView == null)  {
            convertView = inflater.inflate(R.layout.item_product, parent, false);
            holder = new ProductsAdapter.ViewHolder(convertView, listener, extraPadding);
        } else {
            holder = (ProductsAdapter.ViewHolder)convertView.getTag();
        }

        ProductsAdapter.Product item = getItem(position);
        // With three products, position 0 gets top padding, and position 2 gets bottom padding and
        // no separator.
        holder.bindView(item, position == 0, position == products.size() - 1, showSeparators, item.getSku().equals(highlight));

        return convertView;
    }

    private static class ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView price;
        private View separator;

        private View itemView;
        private ProductsAdapter.OperationListener listener;

        private ProductsAdapter.Product entry;
        private int extraPadding;

        ViewHolder(View itemView, ProductsAdapter.OperationListener listener, int extraPadding) {
            itemView.setTag(this);

            this.title = itemView.findViewById(R.id.tv_title);
            this.price = itemView.findViewById(R.id.tv_price);
            this.separator = itemView.findViewById(R.id.separator);

            this.itemView = itemView;
            this.listener = listener;
            this.extraPadding = extraPadding;
        }

        void bindView(ProductsAdapter.Product entry, boolean isFirst, boolean isLast, boolean showSeparators, boolean highlight) {
            this.entry = entry;

            // Show only the part of the title before any parenthesized suffix
            String title = entry.details.getTitle();
            if (title.contains("(")) {
                // For example, "Pro pack (Store)" becomes "Pro pack".
                title = title.split("\\(")[0].trim();
            }

            this.title.setTypeface(highlight ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            this.title.setText(title);
            // setOnClickListener makes the view clickable again, so it must run before the switch
            // below, where setClickable(false) keeps owned and included rows from reporting taps.
            this.itemView.setOnClickListener(this);

            // NOT_OWNED shows the store price; OWNED and INCLUDED show a status string instead.
            switch (this.entry.getOwnedState()) {
                case NOT_OWNED:
                    this.itemView.setClickable(true);
                    this.price.setText(entry.details.getPrice());
                    break;

                case OWNED:
                    this.itemView.setClickable(false);
                    this.price.setText(R.string.owned);
                    break;

                case INCLUDED:
                    this.itemView.setClickable(false);
                    this.price.setText(R.string.included);
                    break;
            }

            this.itemView.setPadding(0, isFirst ? extraPadding : 0, 0, isLast ? extraPadding : 0);
            // Separators appear only between rows, never under the last one, and only when the
            // adapter was built with showSeparators.
            this.separator.setVisibility(!showSeparators || isLast ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // entry is the Product from the latest bind, so a recycled row reports the item it
            // shows now.
            this.listener.onClick(entry);
        }
    }

    /**
     * Row model; the title and price shown come from details, and ownedState picks the price text
     * and whether the row is clickable.
     */
    static class Product {

        /**
         * StoreFragment uses INCLUDED when the inventory has no purchase for the SKU but the
         * manager's hasSku reports it.
         */
        enum OwnedState {
            NOT_OWNED, OWNED, INCLUDED;
        }

        String sku;
        protected SkuDetails details;
        ProductsAdapter.Product.OwnedState ownedState;

        Product(String sku, SkuDetails details, ProductsAdapter.Product.OwnedState ownedState) {
            this.sku = sku;
            this.details = details;
            this.ownedState = ownedState;
        }

        ProductsAdapter.Product.OwnedState getOwnedState() {
            return ownedState;
        }

        String getSku() {
            return sku;
        }
    }
}
