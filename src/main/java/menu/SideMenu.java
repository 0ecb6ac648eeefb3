package menu;

import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import net.telmerel.android.umaevents.R;
import net.telmerel.android.umaevents.ui.activity.ProActivity;
import net.telmerel.android.umaevents.ui.activity.SettingActivity;

/**
 * The main screen's drawer menu: each entry opens its screen and closes the drawer.
 */
public class SideMenu {
    private final AppCompatActivity activity;

    public SideMenu(AppCompatActivity activity, NavigationView navigationView) {
        this.activity = activity;
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_setting) {
                    openSetting();
                } else if (id == R.id.menu_pro) {
                    openPurchase();
                }
                DrawerLayout drawerLayout = SideMenu.this.activity.findViewById(R.id.drawerLayout);
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });
    }

    private void openSetting() {
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    public void openPurchase() {
        activity.startActivity(new Intent(activity, ProActivity.class));
    }
}
