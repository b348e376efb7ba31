/*
 * Holds the app's user-facing Spanish messages as public string constants, so screens can show a
 * shared text by referring to one name. Each value is a compile-time constant, so javac copies it
 * into every class that uses it, and those classes must be recompiled after a text changes.
 */
package com.weltevan.netspot.toasts;

/*
 * Toast messages are centralized in this class
 */
public class ToastsMessages {

    /**
     * Shown when a form is submitted with an empty field.
     */
    public static final String TOASTFIELDSNOTFILLED = "Tienes que completar todos los campos";
    public static final String TOASTDIFERENTPASSWORDS = "Parece que las contraseñas no coinciden";
    public static final String TOASTINVALIDEMAIL = "Introduce un email válido";
    public static final String INCORRECTPASSWORD = "Parece que esta no es la contraseña de la red";
    /**
     * Despite the name, the text is about the email already belonging to an existing Netspot
     * account, not about a wrong password.
     */
    public static final String INCORRECTPASSWORDFB = "Ya tenías una cuenta de Netspot con este correo";
    public static final String NOAVAILABLENETS = "No hay redes Wi-Fi de Netspot cercanas";
    public static final String NETNOTNETSPOT = "Esta red aun no pertenece a Netspot, introduce su contraseña para compartirla con quien tú quieras o elige otra red";
    /**
     * A wait notice shown while the entered network password is still being checked.
     */
    public static final String WAITCONFIRMATION = "Espera un segundo, estamos comprobando si la contraseña es correcta";
    public static final String PERMISSIONSUCCESS = "Te has conectado con éxito";
    public static final String PERMISSIONDENIED = "Se te ha denegado la conexión";
    /**
     * Same text as CONSULTERROR, but the two are separate constants, so editing one leaves the
     * other unchanged.
     */
    public static final String PERMISSIONERROR = "Oops, parece que algo no ha ido bien, inténtalo de nuevo más tarde";
    public static final String PERMISSIONFINENEEDED = "Es necesario que concedas este permiso para poder administrar redes";
    public static final String ENABLELOCATION = "Conecta el GPS e inténtalo de nuevo en 20 segundos";
    public static final String PERMISSIONCOARSENEEDED = "Es necesario que concedas este permiso para poder usar Netspot";
    /**
     * Same text as PERMISSIONERROR.
     */
    public static final String CONSULTERROR = "Oops, parece que algo no ha ido bien, inténtalo de nuevo más tarde";
    public static final String UNCONNECTEDNET = "No puedes realizar esta acción sin estar conectado a la red";
    public static final String TERMSANDCONDITIONSCHECK = "Tienes que aceptar los Términos y Condiciones antes de continuar";
    public static final String SIGNEDIN = "¡Bienvenido a Netspot!";
    /**
     * Ends with an ellipsis because it reports work still in progress.
     */
    public static final String ENABLING_WIFI = "Habilitando la conexión Wi-Fi...";
    public static final String TOASTCONSULTFAILED = "Ups, parece que algo no ha ido como debía";
    public static final String NONEARNETS = "No se detectan redes Wi-Fi cercanas, conecta el GPS";
    public static final String NOINTERNET = "Parece que no estás conectado a internet";
    /**
     * Tells the user that sharing through WhatsApp is not possible because the app is not
     * installed.
     */
    public static final String NOTINSTALLED = "No se puede compartir por Whatsapp porque no está instalado";
    public static final String REVIEWALREADYSENT = "Ya has enviado una opinión a este local";
    public static final String REVIEWNOTMESSAGE = "Escribe un mensaje antes de enviarla";
}
