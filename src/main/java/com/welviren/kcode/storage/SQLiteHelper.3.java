package com.welviren.kcode.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gestor de la base de datos
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;


    /**
     * Obtener mi kylook
     *
     * @return kylook con toda la informacion, o uno vacío si no hay perfil
     * o falla la lectura
     *
     * Tablas consultadas
     *
     *  - my_profile_table
     *  - my_profile_table_address
     *  - my_profile_table_emails
     *  - my_profile_table_events
     *  - my_profile_table_orgs
     *  - my_profile_table_phones
     *  - my_profile_table_urls
     *  - my_profile_table_others
     *  - my_profile_table_relations
     */
    private LxCard loadProfile() {

        SQLiteDatabase db = getDB();
        // The empty card is the fallback: it is returned as-is when my_profile_table has no rows
        // or when any exception escapes the outer try before the profile is assigned.
        LxCard result = new LxCard();

        // consultar mi profile
        Cursor myProfile = db.query(
                "my_profile_table",
                null,
                null,
                null,
                null,
                null,
                null
        );
        // This starts as null so the finally block can tell whether any sub-table query was opened
        // before a failure.
        Cursor extraCursor = null;

        try {
            // si la consulta ha devuelto resultados
            if (myProfile.moveToFirst()) {
                // crear un nuevo profile
                LxCard profile = new LxCard();
                // establecer el Id del kylook local
                Integer id = myProfile.getInt(myProfile.getColumnIndex("_id"));
                profile.setId(id);

                // kylook id remoto
                profile.setKylookId(
                        myProfile.getString(myProfile.getColumnIndex("kylookId"))
                );

                // establecer el prefijo
                profile.setPrefix(
                        myProfile.getString(myProfile.getColumnIndex("prefix"))
                );
                // establecer el nombre
                profile.setName(
                    myProfile.getString(myProfile.getColumnIndex("name"))
                );
                // establecer el segundo nombre
                profile.setSecondName(
                    myProfile.getString(myProfile.getColumnIndex("secondName"))
                );
                // establecer el apellido
                profile.setFamilyName(
                    myProfile.getString(myProfile.getColumnIndex("familyName"))
                );
                // establecer el sufijo
                profile.setSufix(myProfile.getString(
                    myProfile.getColumnIndex("sufix"))
                );
                // establecer el extra en el nombre
                profile.setNameExt(
                    myProfile.getString(myProfile.getColumnIndex("nameExt"))
                );
                // establecer el nickname
                profile.setNickname(
                    myProfile.getString(myProfile.getColumnIndex("nickname"))
                );
                // establecer el titulo
                profile.setTitle(
                    myProfile.getString(myProfile.getColumnIndex("title"))
                );
                // establecer la notas
                profile.setNote(
                    myProfile.getString(myProfile.getColumnIndex("note"))
                );
                // establecer el rol
                profile.setRole(
                    myProfile.getString(myProfile.getColumnIndex("role"))
                );
                // sin fecha de nacimiento se deja a null, si no se pasa de long a fecha
                if (myProfile.isNull(myProfile.getColumnIndex("bday"))) {
                    profile.setBday(null);
                } else {
                    // bday holds milliseconds since the epoch, as taken by new Date(long). For
                    // example, 86400000 is one day after the epoch.
                    Long num = myProfile.getLong(myProfile.getColumnIndex("bday"));
                    profile.setBday(new Date(num));
                }

                // la columna image indica si tiene imagen
                int hasImage = myProfile.getInt(myProfile.getColumnIndex("image"));
                // Zero and negative values both mean no image. Only a positive value sets the
                // flag.
                if (hasImage <= 0) {
                    profile.setHasImage(false);
                } else  {
                    profile.setHasImage(true);
                }

                // definir un array dinámico para realizar las consultas anidadas
                List<EventClass> events = new ArrayList<EventClass>();
                // The local profile _id links each sub-table row through profile_id. It is passed
                // as a bound argument rather than joined into the SQL text.
                String[] idAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_events",
                        null,
                        "profile_id = ?",
                        idAsArray,
                        null,
                        null,
                        null
                );
                // un fallo al leer las filas no impide seguir con el resto
                try {
                    // The cursor starts before the first row, so moveToNext visits every row once.
                    // With no matching rows the loop body never runs and the list stays empty.
                    while (extraCursor.moveToNext()) {
                        EventClass event = new EventClass();
                        // Sub-table rows are read by column position: 0 is the row id and field
                        // values start at 2, while column 1 is never read. Changing the column
                        // order in any my_profile_table_* table silently shifts these mappings, so
                        // positions and schema must change together.
                        event.setId(extraCursor.getInt(0));
                        event.setType(extraCursor.getString(2));
                        // si no es un valor nullo establecer la fecha pasando de long a fecha
                        if (!extraCursor.isNull(extraCursor.getColumnIndex("value"))) {
                            Long num = extraCursor.getLong(
                                extraCursor.getColumnIndex("value")
                            );
                            event.setValue(new Date(num));
                        } else {
                            event.setValue(null);
                        }
                        event.setLabel(extraCursor
                                .getString(extraCursor.getColumnIndex("label"))
                        );
                        events.add(event);
                    }
                } catch (Exception e) {
                    // se conservan los eventos leídos hasta el fallo
                }
                // The list is set even when reading stopped early, so the profile always carries a
                // list for each sub-table.
                profile.setEvents(events);
                // Each sub-table cursor must be closed before extraCursor is reassigned, because
                // the finally block only closes the cursor the variable holds at that moment;
                // skipping a close here leaks the earlier cursor.
                extraCursor.close();

                // agregar en una tabla los correos
                List<EmailClass> emails = new ArrayList<EmailClass>();
                String[] emailIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_emails",
                        null,
                        "profile_id = ?",
                        emailIdsAsArray,
                        null,
                        null,
                        null
                );

                try {
                    while (extraCursor.moveToNext()) {
                        EmailClass email = new EmailClass();
                        email.setId(extraCursor.getInt(0));
                        email.setType(extraCursor.getString(2));
                        email.setValue(extraCursor.getString(3));
                        email.setLabel(extraCursor.getString(4));
                        emails.add(email);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                profile.setEmails(emails);
                extraCursor.close();
                // agregar en una tabla las direcciones
                List<AddressClass> addresses = new ArrayList<AddressClass>();
                String[] addressIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_address",
                        null,
                        "profile_id = ?",
                        addressIdsAsArray,
                        null,
                        null,
                        null
                );

                try {
                    while (extraCursor.moveToNext()) {
                        AddressClass address = new AddressClass();
                        address.setId(extraCursor.getInt(0));
                        address.setType(extraCursor.getString(2));
                        address.setApCorreos(extraCursor.getString(3));
                        address.setDirExt(extraCursor.getString(4));
                        address.setDir(extraCursor.getString(5));
                        address.setLoc(extraCursor.getString(6));
                        address.setRegion(extraCursor.getString(7));
                        address.setCp(extraCursor.getString(8));
                        address.setCountry(extraCursor.getString(9));
                        address.setLabel(extraCursor.getString(10));
                        // A null gps column is stored as an empty string, so callers of the
                        // address never receive a null gps value.
                        if (extraCursor.getString(11) != null) {
                            address.setGps(extraCursor.getString(11));
                        } else {
                            address.setGps("");
                        }
                        addresses.add(address);
                    }
                } catch (Exception e) {
                    // se conservan las direcciones leídas hasta el fallo
                }
                profile.setAddresses(addresses);
                extraCursor.close();
                // agregar en una tabla las urls
                List<UrlClass> urls = new ArrayList<UrlClass>();
                String[] urlIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_urls",
                        null,
                        "profile_id = ?",
                        urlIdsAsArray,
                        null,
                        null,
                        null
                );

                try {
                    while (extraCursor.moveToNext()) {
                        UrlClass url = new UrlClass();
                        url.setId(extraCursor.getInt(0));
                        url.setType(extraCursor.getString(2));
                        url.setValue(extraCursor.getString(3));
                        url.setLabel(extraCursor
                            .getString(extraCursor
                            .getColumnIndex("label"))
                        );
                        urls.add(url);
                    }
                } catch (Exception e) {
                    // se conservan las urls leídas hasta el fallo
                }
                profile.setUrls(urls);
                extraCursor.close();
                // agregar en una tabla orgs
                List<OrgClass> orgs = new ArrayList<OrgClass>();
                String[] orgIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_orgs",
                        null,
                        "profile_id = ?",
                        orgIdsAsArray,
                        null,
                        null,
                        null
                );

                try {
                    while (extraCursor.moveToNext()) {
                        OrgClass org = new OrgClass();
                        org.setId(extraCursor.getInt(0));
                        org.setOrganization(extraCursor.getString(2));
                        org.setJob(extraCursor.getString(3));
                        orgs.add(org);
                    }
                } catch (Exception e) {
                    // se conservan las organizaciones leídas hasta el fallo
                }
                profile.setOrgs(orgs);
                extraCursor.close();
                // agregar en una tabla phones
                List<PhoneClass> phones = new ArrayList<PhoneClass>();
                String[] phonesIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_phones",
                        null,
                        "profile_id = ?",
                        phonesIdsAsArray,
                        null,
                        null,
                        null
                );

                try {
                    while (extraCursor.moveToNext()) {
                        PhoneClass phone = new PhoneClass();
                        phone.setId(extraCursor.getInt(0));
                        phone.setPlace(extraCursor.getString(2));
                        phone.setType(extraCursor.getString(3));
                        phone.setValue(extraCursor.getString(4));
                        phone.setLabel(extraCursor
                            .getString(extraCursor
                            .getColumnIndex("label"))
                        );
                        phones.add(phone);
                    }
                } catch (Exception e) {
                    // se conservan los teléfonos leídos hasta el fallo
                }
                profile.setPhones(phones);
                extraCursor.close();
                // agregar en una tabla others
                List<OtherClass> others = new ArrayList<OtherClass>();
                String[] othersIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_others",
                        null,
                        "profile_id = ?",
                        othersIdsAsArray,
                        null,
                        null,
                        null
                );

                try {
                    while (extraCursor.moveToNext()) {
                        OtherClass other = new OtherClass();
                        other.setId(extraCursor.getInt(0));
                        other.setType(extraCursor.getString(2));
                        other.setValue(extraCursor.getString(3));
                        other.setLabel(extraCursor
                            .getString(extraCursor
                            .getColumnIndex("label"))
                        );
                        others.add(other);
                    }
                } catch (Exception e) {
                    // se conservan los otros datos leídos hasta el fallo
                }
                profile.setOthers(others);
                extraCursor.close();
                // agregar en una tabla los relations
                List<RelationClass> relations = new ArrayList<RelationClass>();
                String[] relationsIdsAsArray = { id.toString() };
                extraCursor = db.query(
                        "my_profile_table_relations",
                        null,
                        "profile_id = ?",
                        relationsIdsAsArray,
                        null,
                        null,
                        null
                );

                try {
                    while (extraCursor.moveToNext()) {
                        RelationClass relation = new RelationClass();
                        relation.setId(extraCursor.getInt(0));
                        relation.setType(extraCursor.getString(2));
                        relation.setValue(extraCursor.getString(3));
                        relation.setLabel(extraCursor
                            .getString(extraCursor
                            .getColumnIndex("label"))
                        );
                        relations.add(relation);
                    }
                } catch (Exception e) {
                    // se conservan las relaciones leídas hasta el fallo
                }
                profile.setRelations(relations);
                extraCursor.close();
                // sólo se devuelve el perfil si se ha leído entero
                result = profile;
            }
        } catch (Exception e) {
            // Reaching this point means the profile was not fully built, so the empty card from
            // the start is what gets returned.
            e.printStackTrace();
        } finally {
            // This closes whichever sub-table cursor was open when an exception left the try block
            // before its explicit close. After a normal run it is the relations cursor, already
            // closed at the end of the try.
            if (extraCursor != null) {
                extraCursor.close();
            }
            // The main cursor is closed in every path, including when it had no rows.
            if (myProfile != null) {
                myProfile.close();
            }
        }
        return result;
    }

}
