/*
 * Binds contact-history entries to item_crm rows in a RecyclerView. onCreateViewHolder inflates a
 * row and caches its two text views in a ViewHolder. onBindViewHolder fills them from the
 * ModelRecyclerView at the bound position in the list the caller passed in.
 */
package br.com.cyrefen.crm;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.cyrefen.R;

import java.util.List;

public class AdapterRecyclerView extends RecyclerView.Adapter<AdapterRecyclerView.ViewHolder>{

    Context context;
    List<ModelRecyclerView> list;

    public AdapterRecyclerView(Context context, List<ModelRecyclerView> list){
        this.context = context;
        this.list = list;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_crm, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ModelRecyclerView model = list.get(position);

        if (model != null){

            // The contact name is used only when it is non-empty and differs from the note text;
            // otherwise the fixed placeholder is shown. model.contact must be non-null here, and
            // model.note must be non-null for the replace below.
            String contact = !model.contact.equals(model.note) && !model.contact.isEmpty() ? model.contact : "Sem Contato";

            // The title reads as date, contact and user, for example "dd/MM/yy <contact>/<user>".
            String datetime = String.format("%s %s/%s", model.getLocalDate(), contact, model.user);

            // Stored notes use the two-character sequence "/|" as a line break, so "a/|b" is shown
            // as two lines.
            String notes = model.note.replace("/|", "\n" );

            holder.tvTitle.setText(datetime);

            holder.tvContent.setText(notes);

            // The gray title background is applied on every bind, so recycled rows all look the
            // same.
            holder.tvTitle.setBackgroundColor(Color.GRAY);


        }

    }

    @Override
    public int getItemCount() {

        return list.size();

    }

    public class ViewHolder extends RecyclerView.ViewHolder{


        TextView tvTitle;
        TextView tvContent;


        public ViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            tvContent = (TextView) itemView.findViewById(R.id.textViewContent);


        }

    }

}
