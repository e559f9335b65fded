/*
 * Gathers the device's paired Bluetooth devices whose address is not yet configured and lists them
 * in a dialog so the user can pick one. All of this runs from the constructor:
 * populateDispositivosPareados fills data and shows the dialog only when at least one new device
 * exists. Subclasses supply addDispositivo, which receives the chosen name and address, and
 * alertMenssage for the cases with no Bluetooth or no device.
 */
package br.com.cyrefen.printer;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import br.com.cyrefen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ImpressorasLocalizarDialog extends Dialog{
	private ListView lv = null;
	private Context context;
	/**
	 * Holds one map per listed device, keyed by name and address, the same keys the adapter binds
	 * to text1 and text2.
	 */
	private List<Map<String, String>> data;
	
	public abstract void addDispositivo( String nome, String macAdress );
	public abstract void alertMenssage(String title,String menssage);
	
	public ImpressorasLocalizarDialog(Context context,Map<Integer,String> macaddressConfigurado) {
		super(context);
		this.context = context;
		setContentView(R.layout.impressoras_localizar);
		setTitle("Adiciona Impressora:");
		lv = (ListView) findViewById(R.id.listViewDispositivos);
		populateDispositivosPareados(macaddressConfigurado);
	}
	
	public void populateDispositivosPareados(Map<Integer,String> macaddressConfigurado) {
		data = new ArrayList<Map<String, String>>();
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// Asks for Bluetooth to be switched on, using request code 3; the context must be an
			// Activity for this cast. The method does not wait for the answer and reads the bonded
			// devices right away.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				((Activity)context).startActivityForResult(enableBtIntent, 3);
			}
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				// Lista apenas os dispositivos pareados ainda não configurados
				for (BluetoothDevice device : pairedDevices) {
					String macAdress = device.getAddress();
					// containsValue scans the map's addresses, so a device already saved under any
					// printer code is skipped.
					if (!macaddressConfigurado.containsValue(macAdress)){
						Map<String, String> datum = new HashMap<String, String>(2);
						datum.put("name", device.getName());
						datum.put("address", macAdress);
						data.add(datum);
					}
				}
				if (!data.isEmpty()){
					this.show();
				}
				
				// Example: if all three paired devices are already configured, data is empty and
				// the map is not, so only the alert is raised and the dialog stays hidden.
				if (data.isEmpty() && ! macaddressConfigurado.isEmpty()) {
					alertMenssage ( "Alerta:","Nenhum dispositivo novo pareado.");
				}else{
					SimpleAdapter adapter = new SimpleAdapter(context, data,
							R.layout.simple_list_item_custom_1, new String[] {
									"name", "address" }, new int[] { R.id.text1,
									R.id.text2 });
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int pos, long id) {
							// pos indexes data directly because the adapter lists the maps in the
							// same order.
							Map<String, String> map = data.get(pos);
							addDispositivo( map.get("name"), map.get("address") );
							dismissManual();
						}
					});
				}
			} else {
				alertMenssage ( "Alerta:","Nenhum dispositivo pareado.");
			}
		} else {
			alertMenssage ( "Alerta:","Este aparelho não suporta Bluetooth.");
		}
	}
	
	private void dismissManual(){
		this.dismiss();
	}
	
}
