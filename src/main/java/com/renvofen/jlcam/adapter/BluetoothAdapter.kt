/*
 * Keeps the found devices in a RecyclerView adapter. add appends to the list and inserts one row
 * at the end, and hasBlueDevice checks an address against the list so a caller can skip a device
 * already shown. Each row's click reports the holder's current position to the one registered
 * listener, if any.
 */
package com.renvofen.jlcam.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R

/**
 * The Bluetooth devices found, by name and address. It shows [list] itself, so a click's position
 * indexes the same entry in [list].
 */
class BluetoothAdapter(val list: MutableList<BluetoothBean>) : RecyclerView.Adapter<BluetoothAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClick(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun add(bean: BluetoothBean) {
        list.add(bean)
        notifyItemInserted(list.size - 1)
    }

    /**
     * This is a linear scan with ==, and because every address is non-null, a null mac never
     * matches.
     */
    fun hasBlueDevice(mac: String?): Boolean = list.any { it.address == mac }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bluetooth, parent, false))
        holder.itemView.setOnClickListener {
            // A row that is being removed or not yet laid out has NO_POSITION, so its click is
            // dropped instead of passing -1 to the listener.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                onItemClickListener?.onItemClick(it, holder.adapterPosition)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = list[position].name
        holder.address.text = list[position].address
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_bluetooth_name)
        val address: TextView = view.findViewById(R.id.tv_bluetooth_address)
    }
}
