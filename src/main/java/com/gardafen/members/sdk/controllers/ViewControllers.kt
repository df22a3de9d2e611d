/*
 * Maps a screen name held as text to a newly built view controller, typed as BaseViewController.
 * ViewControllers keeps no state: each call to get constructs a fresh instance, so two lookups of
 * the same name give two separate objects. Matching is an exact, case-sensitive string comparison
 * against a fixed table: mostly literals that spell the simple name of the class they build, plus
 * two NAME constants read from the controller classes. Any name not in the table falls through to
 * a plain BaseViewController, so the lookup itself has no null or error path.
 */
package com.gardafen.members.sdk.controllers

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.controllers.comm.WaitingRoomViewController
import com.gardafen.members.sdk.controllers.healthassistant.HealthAssistantViewController
import com.gardafen.members.sdk.controllers.registration.EmployerSearchViewController
import com.gardafen.members.sdk.controllers.registration.HaveCodeViewController
import com.gardafen.members.sdk.controllers.registration.LoginViewController
import com.gardafen.members.sdk.controllers.shared.AllSetViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.CreditCardController
import com.gardafen.members.sdk.controllers.shared.PaymentScreenViewController

/*
    This class has been created to get from view controller string the view controller class
*/
@StabilityInferred(parameters = 0)
class ViewControllers {
   /**
    * Resolves name by checking the when branches from top to bottom and returning the result of
    * the first key that equals it. For example, get("LoginViewController") builds a
    * LoginViewController, while get("loginViewController") differs only in case and so returns a
    * bare BaseViewController. Adding a screen means adding a branch here, with a key that matches
    * exactly the string callers pass. Because the keys are string literals, renaming a class does
    * not change the key that selects it.
    */
   fun get(name: String) : BaseViewController  {
       // A when over a String compares with equals, so keys must be distinct: if two branches held
       // the same key, only the earlier one could ever be reached. Every branch calls a
       // constructor with no arguments, so each listed controller must provide one, and any setup
       // beyond construction falls to the caller.
       return when (name)  {
           "MenuViewController" -> MenuViewController ()
           "MyGardafenViewController" -> MyGardafenViewController()
           "PharmacyMapViewController" -> PharmacyMapViewController()
           "PharmacyDetailViewController" -> PharmacyDetailViewController()
           "PharmacySearchViewController" -> PharmacySearchViewController()
           "ManualPharmacyViewController" -> ManualPharmacyViewController()
           "PharmacyListViewController" -> PharmacyListViewController()
           "FilterViewController" -> FilterViewController()
           "MapViewController" -> MapViewController()
           "PharmacyMapDetailViewController" -> PharmacyMapDetailViewController()
           "PharmacyMapTemplatedViewController" -> PharmacyMapTemplatedViewController()
           "ConsultSearchViewController" -> ConsultSearchViewController()
           "EmployerSearchViewController" -> EmployerSearchViewController()
           "HaveCodeViewController" -> HaveCodeViewController()
           "LoginViewController" -> LoginViewController()
           // The key here is the controller's own NAME constant instead of a literal, so this
           // branch matches whatever value that constant holds, and callers must pass that same
           // value. The constant's value is not spelled out in this table. It has to stay distinct
           // from every literal key in this when, or one of the clashing branches becomes
           // unreachable.
           BiometricsViewController.NAME -> BiometricsViewController()
           "PinTouchIDSettingsViewController" -> PinTouchIDSettingsViewController()
           "PermissionsViewController" -> PermissionsViewController()
           // This branch follows the same pattern as the biometrics one: the key is
           // BlockingViewController.NAME, so changing that constant changes which string selects
           // this screen.
           BlockingViewController.NAME -> BlockingViewController()
           "ActivationAccountViewController" -> ActivationAccountViewController()
           "ConsultationListViewController" -> ConsultationListViewController()
           "CaseDetailsViewController" -> CaseDetailsViewController()
           "ConsultationImagesPcp" -> ConsultationImagesPcp()
           "ListViewController" -> ListViewController()
           "SwitchServerViewController" -> SwitchServerViewController()
           "ConsultationBhScheduleViewController" -> ConsultationBhScheduleViewController()
           "ConsultationConfirmationViewController" -> ConsultationConfirmationViewController()
           "SettingsLandingViewController" -> SettingsLandingViewController()
           "MedicalHistoryViewController" -> MedicalHistoryViewController()
           "WaitingRoomViewController" -> WaitingRoomViewController()
           "ChatViewController" -> ChatViewController()
           "VideoRoomViewController" -> VideoRoomViewController()
           "QuickBloxViewController" -> QuickBloxViewController()
           "ConsultationSuccessViewController" -> ConsultationSuccessViewController()
           "ConsultationScheduleViewController" -> ConsultationScheduleViewController()
           "DoctorsListViewController" -> DoctorsListViewController()
           "DoctorDetailViewController" -> DoctorDetailViewController()
           "DoctorsListEHRViewController" -> DoctorsListEHRViewController()
           "ConsultationDetailViewController" -> ConsultationDetailViewController()
           "HealthAssistantViewController" -> HealthAssistantViewController()
           "BhIntakeViewController" -> BhIntakeViewController()
           "ConsultationDermIntakeViewController" -> ConsultationDermIntakeViewController()
           "AccountProfileEditViewController" -> AccountProfileEditViewController()
           "AccountBillingEditViewController" -> AccountBillingEditViewController()
           "AccountEmergencyContactEditViewController" -> AccountEmergencyContactEditViewController()
           "AccountContactPreferencesViewController" -> AccountContactPreferencesViewController()
           "AccountInvoicesListViewController" -> AccountInvoicesListViewController()
           "AccountSecurityEditViewController" -> AccountSecurityEditViewController()
           "AuthorizedConsentersListViewController" -> AuthorizedConsentersListViewController()
           "AuthorizedConsenterEditViewController" -> AuthorizedConsenterEditViewController()
           "AuthorizedConsenterNewViewController" -> AuthorizedConsenterNewViewController()
           "DoctorNewViewController" -> DoctorNewViewController ()
           "DoctorEditViewController" -> DoctorEditViewController ()
           "ConsultationContactInfo" -> ConsultationContactInfo ()
           "SectionedListViewController" -> SectionedListViewController ()
           "TemplatedListViewController" -> TemplatedListViewController()
           "LocationNotificationsViewController" -> LocationNotificationsViewController()
           "HelpCenterSettingsViewController" -> HelpCenterSettingsViewController()
           "CustomerServiceCategoryViewController" -> CustomerServiceCategoryViewController()
           "MessageCenterListViewController" -> MessageCenterListViewController()
           "MessageCenterDetailViewController" -> MessageCenterDetailViewController()
           "MessageCenterReplyViewController" -> MessageCenterReplyViewController()
           "AllSetViewController" -> AllSetViewController()
           "UpcomingConsultViewController" -> UpcomingConsultViewController()
           "NewProviderListViewController" -> NewProviderListViewController()
           "ProviderListViewController" -> ProviderListViewController()
           "KinsaViewController" -> KinsaViewController()
           "CreditCardController" -> CreditCardController()
           "PaymentScreenViewController" -> PaymentScreenViewController ()
           "MessageRoomViewController" -> MessageRoomViewController ()
           "PharmacySearchV2ViewController" -> PharmacySearchV2ViewController ()
           "ImageUploadInfoViewController" -> ImageUploadInfoViewController ()
           "NewPharmacyViewController" -> NewPharmacyViewController ()
           "AddMedicationViewController" -> AddMedicationViewController ()
           "SearchMedicationViewController" -> SearchMedicationViewController ()
           "ImagesListViewController" -> ImagesListViewController ()
           "PhotoModalViewController" -> PhotoModalViewController ()
           "DetailViewController" -> DetailViewController ()
           "AddTreatmentViewController" -> AddTreatmentViewController ()
           "FilesListViewController" -> FilesListViewController ()
           "SearchTreatmentViewController" -> SearchTreatmentViewController ()
           "AddAllergyViewController" -> AddAllergyViewController ()
           "SearchAllergyViewController" -> SearchAllergyViewController ()
           "CareTeamMembersListController"->CareTeamMembersListController()
           "CareTeamProfileDetailController"->CareTeamProfileDetailController()
           else -> {
               // This is the fallback for any unrecognised name. It returns an instance of the
               // base type itself rather than null or an exception, so a misspelt or unregistered
               // name is not reported here. If the difference matters, the caller has to detect
               // it, for example by checking the type of the returned object.
               BaseViewController()
           }
       }
   }
}
